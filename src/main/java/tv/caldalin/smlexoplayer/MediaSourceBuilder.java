package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.n2.b0;
import com.google.android.exoplayer2.n2.j0;
import com.google.android.exoplayer2.n2.k0;
import com.google.android.exoplayer2.n2.m0;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.s2.l0;
import com.google.android.exoplayer2.s2.o0;
import com.google.android.exoplayer2.s2.w0;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.v2.c0;
import com.google.android.exoplayer2.v2.h;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.v2.z;
import com.google.android.exoplayer2.w2.p0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.caldalin.smlexoplayer.live.LiveOffsetMediaSource;
import tv.caldalin.smlexoplayer.live.PauseLiveDashSource;
import tv.caldalin.smlexoplayer.live.ThrottlingDataSource;
import tv.caldalin.smlexoplayer.live.UdpDataSource;
import tv.caldalin.smlexoplayer.live.WindowPauseLiveSource;
import tv.caldalin.smlexoplayer.time.Clock;

/**
 * Builds an h0 for one Player.MediaItem from a numeric type: 0 DASH, 1 SmoothStreaming, 2 HLS, 3
 * MPEG-TS, 4 progressive. It keeps the last built source and live-offset listener until the next
 * build or reset().
 */
final class MediaSourceBuilder {
    private static final String TAG = "MediaSourceBuilder";
    private final Context context;
    private final BandwidthMeterFactory dataSourceFactory;
    private final String userAgent;

    private LiveOffsetListener liveOffsetListener;
    private h0 mediaSource;
    private final TrackSelectionHelper bandwidthMeter;

    public MediaSourceBuilder(Context context, Handler mainHander,
                              h.a_2 listener,
                              String userAgent, TrackSelectionHelper bandwidthMeter) {
        this.context = context;
        this.dataSourceFactory = new BandwidthMeterFactory(context, mainHander,
            listener);
        this.userAgent = userAgent;
        this.bandwidthMeter = bandwidthMeter;
    }

    private com.google.android.exoplayer2.v2.n.a_2 createDataSourceFactory(Player.MediaItem item, i0 transferListener) {

        // Throttling is added only when minBufferMs or speed is positive. Otherwise one plain
        // factory carries the transfer listener directly.
        if (item.minBufferMs <= 0 && item.speed <= 0) {
            return new com.google.android.exoplayer2.v2.u(context,
                transferListener,
                createHttpDataSourceFactory(item, transferListener));
        }

        // The inner factories get a null listener and the listener goes on the outer throttling
        // factory, so each transfer reaches it through one path only.
        ThrottlingDataSource.Factory factory = new ThrottlingDataSource.Factory(
            new com.google.android.exoplayer2.v2.u(context, null,
                createHttpDataSourceFactory(item, null)));
        factory.setListener(transferListener);
        // The estimator runs getDownloadLimit on each call, so it follows the current max bitrate.
        // Example: a 6_000_000 bit/s limit yields 750_000 bytes/s, logged as 6000 kbit/s (732
        // KiB/s). It returns -1L when no positive limit can be worked out.
        factory.setBitrateEstimator(() -> {
            long limit = getDownloadLimit(item);
            if (limit > 0) {
                long bytesPerSecond = limit / 8;
                Log.i(TAG, "Creating a limiter. Download speed is limited to " + limit / 1000 + " kbit/s (" + bytesPerSecond / 1024 + " KiB/s)");
                return bytesPerSecond;
            }

            return -1L;
        });
        return factory;
    }

    /**
     * Returns b0.a without building any callback when the h1 has no DRM configuration or p0.a is
     * below 18.
     */
    private b0 createDrmLicenseSource(Player.MediaItem item, h1 mediaItem) {
        h1.e_2 drmConfiguration = mediaItem.b.c;
        if (drmConfiguration == null || p0.a < 18) {
            return b0.a;
        }
        m0 httpDrmCallback;
        // A drmCallback on the item takes precedence. The configuration's request headers are
        // copied only onto the URL-based k0 callback.
        if (item.drmCallback != null) {
            httpDrmCallback = new WrappingDrmCallback(item.drmCallback);
        } else {
            k0 httpMediaDrmCallback = new k0(drmConfiguration.b == null ? null : drmConfiguration.b.toString(),
                    drmConfiguration.f,
                    createHttpDataSourceFactory(item, null));
            for (Map.Entry<String, String> entry :
                    drmConfiguration.c.entrySet()) {
                httpMediaDrmCallback.e(entry.getKey(), entry.getValue());
            }

            httpDrmCallback = httpMediaDrmCallback;
        }

        com.google.android.exoplayer2.n2.t.b_2 builder = new com.google.android.exoplayer2.n2.t.b_2();
        builder.e(drmConfiguration.a, j0.d);
        builder.b(drmConfiguration.d);
        builder.c(drmConfiguration.e);
        builder.d(c.a.a.d.c_2.i(drmConfiguration.g_2));

        com.google.android.exoplayer2.n2.t drmMediaSource = builder.a(httpDrmCallback);
        drmMediaSource.E(0, drmConfiguration.a());
        return drmMediaSource;
    }

    private void applyDefaultPlaybackParameters(h1.c_2 mediaItemBuilder, Player.MediaItem mediaItem) {
        if (!mediaItem.enabled) {
            mediaItemBuilder.o(1.0f);
            mediaItemBuilder.m(1.0f);
        }
    }

    private void addSubtitles(h1.c_2 mediaItemBuilder, Player.MediaItem mediaItem) {
        if (mediaItem.listeners == null || mediaItem.listeners.isEmpty()) {
            return;
        }

        List<h1.h> subtitles = new ArrayList<>();
        // Each entry needs a non-empty username and password; other entries are logged and
        // skipped. Nothing is set when every entry is dropped.
        for (Player.MediaItem.Credentials mediaCredential: mediaItem.listeners) {
            if (TextUtils.isEmpty(mediaCredential.username) ||
                    TextUtils.isEmpty(mediaCredential.password)) {
                Log.w(TAG, "Drop incorrect subtitle. Uri: " + mediaCredential.username +
                        " type:" + mediaCredential.password + "  lang: " + mediaCredential.realm);
                continue;
            }
            subtitles.add(new h1.h(Uri.parse(mediaCredential.username),
                    mediaCredential.password, mediaCredential.realm));
        }

        if (!subtitles.isEmpty())
            mediaItemBuilder.s(subtitles);
    }

    private BufferedDataSourceFactory createBufferedDataSourceFactory(i0 listener) {
        return new BufferedDataSourceFactory(listener);
    }

    private long getDownloadLimit(Player.MediaItem mediaItem) {
        // With a positive speed and known max bitrate, the limit scales that bitrate. Example:
        // 4_000_000 * 1.5 = 6_000_000. Otherwise minBufferMs is returned unchanged as the limit.
        if (mediaItem.speed > 0) {
            long bitrate = bandwidthMeter.getMaxBitrate();
            if (bitrate > 0) {
                return (long) (bitrate * mediaItem.speed);
            }
        }
        return mediaItem.minBufferMs;
    }

    private h0 addSubtitleSources(h1 mediaItem,
                                             h0 mediaSource,
                                             com.google.android.exoplayer2.v2.n.a_2 factory,
                                             c0 loadErrorHandlingPolicy) {
        h1.g playbackProperties = mediaItem.b;
        p0.k(playbackProperties);
        List<h1.h> subtitles = playbackProperties.g;
        if (subtitles.isEmpty()) {
            return mediaSource;

        }
        // Slot 0 holds the main source and each subtitle takes the next slot, so two subtitles
        // give three sources.
        h0[] mediaSources = new h0[ subtitles.size() + 1];
        mediaSources[0] = mediaSource;
        w0.b_2 singleSampleMediaSourceFactory = new w0.b_2(factory);
        singleSampleMediaSourceFactory.b(loadErrorHandlingPolicy);
        for (int i = 0; i < subtitles.size(); i++) {
            mediaSources[i + 1] = singleSampleMediaSourceFactory
                    .a(subtitles.get(i), -9223372036854775807L);
        }
        return new l0(mediaSources);
    }

    public z.b_2 createHttpDataSourceFactory(Player.MediaItem item, i0 listener) {
        // A non-empty item.language replaces the builder's userAgent for this item's requests.
        String userAgent = TextUtils.isEmpty(item.language)  ?
                this.userAgent : item.language;
        com.google.android.exoplayer2.v2.v.b_2 mediaSourceFactory = new com.google.android.exoplayer2.v2.v.b_2();
        mediaSourceFactory.e(userAgent);
        mediaSourceFactory.d(listener);

        if (item.requestHeaders != null) {
            mediaSourceFactory.c(item.requestHeaders);
        }

        return mediaSourceFactory;
    }

    public void configureDrm(h1.c_2 mediaItemBuilder, Player.MediaItem mediaItem) {
        if (mediaItem.extraHeaders == null) return;

        String drmName = mediaItem.extraHeaders.get("type");
        if (TextUtils.isEmpty(drmName)) return;

        UUID drmScheme;
        // Only the "widevine" and "playready" type values are recognized. Any other value leaves
        // the item without DRM and logs nothing.
        switch (drmName) {
            case "widevine":
                drmScheme = s0.d;
                break;
            case "playready":
                drmScheme = s0.e;
                break;
            default:
                return;
        }

        mediaItemBuilder.k(drmScheme);
        mediaItemBuilder.g(mediaItem.extraHeaders.get("server-url"));
        // The mere presence of the "multi-session" key turns this on, whatever its value.
        mediaItemBuilder.h(mediaItem.extraHeaders.containsKey("multi-session"));

        if (mediaItem.extraHeaders.containsKey("token")) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-UDRM-Token", mediaItem.extraHeaders.get("token"));
            mediaItemBuilder.e(headers);
        }
    }

    public h0 createMediaSource(
            Player.MediaItem mediaItem,
            int type,
            Clock clock,
            com.google.android.exoplayer2.v2.n.a_2 captionDataSourceFactory,
            c0 loadErrorHandlingPolicy,
            i0 listener) {
        // Cleared first so an item built without timeshift never reports the offset of a
        // previously built item.
        liveOffsetListener = null;

        boolean timeshift = mediaItem.retryable;
        // A negative offset forces timeshift even when retryable is false. The sentinel
        // -9223372036854775807L does not count as negative here.
        if (mediaItem.offset != -9223372036854775807L && mediaItem.offset < 0) {
            timeshift = true;
        }

        com.google.android.exoplayer2.v2.n.a_2 dataSourcesFactory = createDataSourceFactory(mediaItem, listener);

        h1.c_2 builder = new h1.c_2();
        builder.v(mediaItem.id);
        configureDrm(builder, mediaItem);
        addSubtitles(builder, mediaItem);
        applyDefaultPlaybackParameters(builder, mediaItem);
        h1 exoMediaItem = builder.a();
        com.google.android.exoplayer2.s2.j0 factory;
        switch (type) {
            case 1 : // SmoothStreaming
                factory = new SsMediaSource.Factory(
                    new com.google.android.exoplayer2.source.smoothstreaming.b_2.a_2(dataSourcesFactory),
                    createDataSourceFactory(mediaItem, null));
                break;
            case 2 : { // HLS
                HlsMediaSource.Factory hlsFactory
                    = new HlsMediaSource.Factory((dataType) -> {
                    // Only dataType 3 uses the caption factory, and only when one was passed.
                    // Every other type uses the main factory.
                    if (captionDataSourceFactory != null && dataType == 3) {
                        return captionDataSourceFactory.a();
                    }
                    return dataSourcesFactory.a();
                });
                hlsFactory.g(new com.google.android.exoplayer2.source.hls.h(0, false,
                        com.google.android.exoplayer2.o2.n0.s::new));
                hlsFactory.i(mediaItem.formats);

                // The same LiveOffsetListener instance is kept in the field, so getLiveOffset
                // reads what the wrapper reports.
                if (timeshift) {
                    liveOffsetListener = new LiveOffsetListener();
                    WindowPauseLiveSource.Factory pauseLiveHlsFactory =
                            new WindowPauseLiveSource.Factory(hlsFactory);
                    pauseLiveHlsFactory.setClock(clock);
                    pauseLiveHlsFactory.setUrlCreator(
                            mediaItem.urlPolicy != null ?
                                new LiveUrlResolver(mediaItem.urlPolicy) : null);
                    pauseLiveHlsFactory.setOptions(liveOffsetListener);
                    factory = pauseLiveHlsFactory;
                } else {
                    factory = hlsFactory;
                }
                break;
            }
            case 0 : { // DASH
                DashMediaSource.Factory dashFactory = new DashMediaSource.Factory
                    (new com.google.android.exoplayer2.source.dash.i.a_2(dataSourcesFactory),
                    createDataSourceFactory(mediaItem, null));
                dashFactory.h(20000L);
                dashFactory.k(mediaItem.formats);
                if (mediaItem.settings.window.enabled) {
                    // Defaults to 7_200_000 (two hours in ms). A positive window.startUs replaces
                    // it, used as given.
                    long maxFragmentDurationMs = 2 * 60 * 60 * 1_000;
                    if (mediaItem.settings.window.startUs > 0) {
                        maxFragmentDurationMs = mediaItem.settings.window.startUs;
                    }
                    dashFactory.f(maxFragmentDurationMs);

                    if (mediaItem.settings.window.endUs > 0) {
                        dashFactory.j(new com.google.android.exoplayer2.source.dash.l.c_2(
                                mediaItem.settings.window.endUs));
                    }
                }

                if (timeshift) {
                    liveOffsetListener = new LiveOffsetListener();
                    PauseLiveDashSource.PauseLiveDashSourceFactory pauseLiveDashFactory =
                            new PauseLiveDashSource.PauseLiveDashSourceFactory(dashFactory);
                    pauseLiveDashFactory.setDrmSessionManager(clock);
                    pauseLiveDashFactory.setListener(liveOffsetListener);
                    factory = pauseLiveDashFactory;
                }else {
                    factory = dashFactory;
                }
                break;
            }
            case 3 : { // MPEG-TS
                LiveOffsetMediaSource.LiveOffsetMediaSourceFactory mpegtsFactory =
                        new LiveOffsetMediaSource.LiveOffsetMediaSourceFactory(
                                createBufferedDataSourceFactory(listener));
                boolean withPTS0 = mediaItem.formats != null;
                // Chunkless preparation is allowed only when no formats were supplied.
                mpegtsFactory.setAllowChunklessPreparation(!withPTS0);
                mpegtsFactory.setFormats(mediaItem.formats);
                factory = mpegtsFactory;
                break;
            }
            case 4: { // progressive
                factory = new o0.b_2(dataSourcesFactory,
                        new CaptionExtractorsFactory(mediaItem.formats));
                break;
            }
            default :
                // Thrown before any field is written, so mediaSource keeps its previous value.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        // Applied after the switch so every type, including the timeshift wrappers, gets the same
        // error policy and DRM source.
        factory.d(loadErrorHandlingPolicy);
        // The DRM source is built from the h1 the factory passes in, while callback and headers
        // come from the Player.MediaItem.
        factory.b((mediaItem1) -> createDrmLicenseSource(mediaItem, mediaItem1));
        // The field keeps the source without subtitle sources, so getMediaSource never returns the
        // merged l0.
        mediaSource = factory
                .a(exoMediaItem);
        return addSubtitleSources(exoMediaItem, mediaSource, dataSourcesFactory,
            loadErrorHandlingPolicy);
    }

    public com.google.android.exoplayer2.v2.s createDataSource(Player.MediaItem mediaItem) {
        return dataSourceFactory.getBandwidthMeterForUrl(
                mediaItem.id, mediaItem.maxBufferMs);
    }

    public long getLiveOffset() {
        // Returns -9223372036854775807L until a timeshift source reports a position, and again
        // after reset() or a non-timeshift build.
        return  liveOffsetListener == null ? -9223372036854775807L
            : liveOffsetListener.position;
    }

    public h0 getMediaSource() {
        return mediaSource;
    }

    public void reset() {
        liveOffsetListener = null;
        mediaSource = null;
    }

    private static final class CaptionExtractorsFactory implements com.google.android.exoplayer2.o2.o {
        private final List<Format> formats;

        public CaptionExtractorsFactory(List<Format> formats) {
            this.formats = formats;
        }

        /**
         * Copies the default extractor list and swaps every o0 entry for one built with the
         * caption flags and formats. Other extractors are left unchanged.
         */
        @Override
        public com.google.android.exoplayer2.o2.j[] a() {
            com.google.android.exoplayer2.o2.j[] extractors
                    = new com.google.android.exoplayer2.o2.h().a();
            List<Format> formats = Collections.emptyList();
            int flags = 0;
            // With no formats, flags stay 0 and an empty list is passed.
            if (this.formats != null) {
                // payload reader flag for the supplied caption formats
                flags |= 32;
                formats = this.formats;
            }
            for (int i = 0; i < extractors.length; i++) {
                if (extractors[i] instanceof com.google.android.exoplayer2.o2.n0.o0) {
                    extractors[i]
                            = new com.google.android.exoplayer2.o2.n0.o0(1,
                            new com.google.android.exoplayer2.w2.m0(0L),
                            new com.google.android.exoplayer2.o2.n0.s(flags, formats));
                }
            }
            return extractors;
        }

        @Override
        public com.google.android.exoplayer2.o2.j[] a(Uri uri, Map<String, List<String>> headers) {
            return com.google.android.exoplayer2.o2.n.a(this, uri, headers);
        }
    }

    /**
     * Receives position updates from both the HLS and DASH live wrappers. The position stays at
     * the -9223372036854775807L sentinel until the first update.
     */
    private static final class LiveOffsetListener implements WindowPauseLiveSource.LiveSourceOptions,
        PauseLiveDashSource.OffsetDashListener {

        private long position = -9223372036854775807L;

        public LiveOffsetListener() {
        }

        @Override
        public void setPosition(long l) {
            position = l;
        }
    }

    private static final class BufferedDataSourceFactory implements com.google.android.exoplayer2.v2.n.a_2 {

        private final i0 transferListener;

        private final int bufferSizeBytes;
        private final int bufferDurationMs;

        public BufferedDataSourceFactory(i0 listener) {
            transferListener = listener;
            // 4 * 1024 * 1024 = 4_194_304 bytes and 4 * 1000 = 4000 ms per UDP source.
            bufferSizeBytes = 4 * 1024 * 1024;
            bufferDurationMs = 4 * 1000;
        }

        @Override
        public com.google.android.exoplayer2.v2.n a() {
            com.google.android.exoplayer2.v2.i dataSource = new UdpDataSource(bufferSizeBytes, bufferDurationMs);
            dataSource.l(transferListener);
            return dataSource;
        }
    }
}
