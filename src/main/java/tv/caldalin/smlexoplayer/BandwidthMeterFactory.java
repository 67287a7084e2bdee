/*
 * Hands out ExoPlayer DefaultBandwidthMeter instances keyed by host plus a route name taken from
 * the URI path. The latest positive estimate for each key is persisted in SharedPreferences, so a
 * later meter for the same key can start from it. getBandwidthMeter reuses a cached meter only
 * when the caller passes -1. Otherwise, or on a cache miss, it builds a new one, registers
 * listeners, records its use time and trims the cache. Each estimate the meter reports flows back
 * through onBitrateEstimate to storage and to the use-time map.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class BandwidthMeterFactory {

    /**
     * Checked in list order, and the first pattern found wins. Any path matching neither pattern
     * maps to "general".
     */
    private static final List<Pair<Pattern, String>> routePatterns;
    static {
        List<Pair<Pattern, String>> p = new ArrayList<>();
        p.add(new Pair<>(Pattern.compile("^/vod/"), "vod"));
        p.add(new Pair<>(Pattern.compile("^/tstv/"), "tstv"));
        routePatterns = Collections.unmodifiableList(p);
    }

    /**
     * meters and lastUsed are plain HashMaps with no locking, so calls are expected from one
     * thread.
     */
    private final Map<String, DefaultBandwidthMeter> meters;
    private final SharedPreferences prefs;
    private final Context context;
    private final BandwidthMeter.EventListener listener;
    private final Handler handler;
    private final Map<String, Long> lastUsed;

    public BandwidthMeterFactory(Context context, Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        this.context = context;
        meters = new HashMap<>();
        lastUsed = new HashMap<>();
        prefs = context.getSharedPreferences("smlexoplayer_bandwidth_values", Context.MODE_PRIVATE);
        handler = eventHandler;
        listener = eventListener;
    }

    private void evictOldMeters() {
        // Keeps at most five meters. Eviction starts only once a sixth key is present.
        if (meters.size() <= 5) return;
        Set<String> keySet = meters.keySet();
        int size = keySet.size();
        String[] keys = new String[size];
        keySet.toArray(keys);
        // The inner comparator orders keys with no timestamp first and then by ascending time.
        // Reversed, the most recently used keys come first and untimestamped keys last. Keys at
        // index five and above are removed.
        Arrays.sort(keys, Collections.<String>reverseOrder(new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                Long t1 = lastUsed.get(key1);
                Long t2 = lastUsed.get(key2);
                if (t1 == null && t2 == null) return 0;
                if (t1 == null) return -1;
                if (t2 == null) return 1;
                return t1.compareTo(t2);
            }
        }));
        for (int i = 5; i < size; i++) {
            String key = keys[i];
            meters.remove(key);
            lastUsed.remove(key);
        }
    }

    private String getRouteName(String path) {
        for (Pair<Pattern, String> pair : routePatterns) {
            if (pair.first.matcher(path).find()) return pair.second;
        }
        return "general";
    }
    private long getLastBitrate(String cacheKey) {
        // Returns 0 when nothing has been stored for the key, which later means no initial
        // estimate is set.
        return prefs.getLong("host_" + cacheKey, 0L);
    }
    private void onBitrateEstimate(String cacheKey, int elapsedMs, long bytes, long bitrate) {
        // Non-positive estimates are ignored. A positive one also refreshes the use time, so a
        // meter that is actively measuring survives eviction.
        if (bitrate > 0L) {
            saveBitrate(cacheKey, bitrate);
            lastUsed.put(cacheKey, System.currentTimeMillis());
        }
    }

    private void saveBitrate(String cacheKey, long bitrate) {
        // apply() commits in memory at once and writes to disk asynchronously.
        prefs.edit().putLong("host_" + cacheKey, bitrate).apply();
    }

    public DefaultBandwidthMeter getBandwidthMeter(Uri uri, long initialBitrate) {
        String host = uri.getHost();
        if (host == null) host = "";
        String path = uri.getPath();
        if (path == null) path = "";
        // For example, host "h" with path "/vod/a.mpd" gives "h_vod", and a URI with no host or
        // path gives "_general".
        String cacheKey = host + "_" + getRouteName(path);
        // Any explicit initialBitrate bypasses the cache and builds a new meter, which replaces
        // the cached one under the same key.
        if (initialBitrate == -1L && meters.containsKey(cacheKey)) return meters.get(cacheKey);
        long lastBitrate = getLastBitrate(cacheKey);
        // With -1, the stored value is used. A stored 0 leaves the builder's own default in place
        // because of the check below.
        if (initialBitrate == -1L) initialBitrate = lastBitrate;
        Log.i("BandwidthMeterFactory", "create new bandwidth meter for host " + cacheKey + ". Last bitrate value: " +
                lastBitrate + ", initial bitrate value: " + initialBitrate);
        DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(context);
        if (initialBitrate > 0L) builder.setInitialBitrateEstimate(initialBitrate);
        final DefaultBandwidthMeter meter = builder.build();
        // This per-key listener is what persists estimates. The optional external listener is
        // added after it, on the same Handler.
        meter.addEventListener(handler, (elapsedMs, bytes, bitrate) -> onBitrateEstimate(cacheKey, elapsedMs, bytes, bitrate));
        if (listener != null) {
            meter.addEventListener(handler, listener);
        }
        meters.put(cacheKey, meter);
        lastUsed.put(cacheKey, System.currentTimeMillis());
        // Runs after the new key gets a timestamp, so the new meter is never among those evicted.
        evictOldMeters();
        return meter;
    }

    public DefaultBandwidthMeter getBandwidthMeterForUrl(String url, long initialBitrate) {
        return getBandwidthMeter(Uri.parse(url), initialBitrate);
    }

}
