/*
 * Public facade over one SmlExoPlayerImpl created per Player. Every instance method forwards to
 * it, sometimes under a different engine name: prepare goes to setDataSource, release to reset,
 * setTrackSelection to selectTrack, addCueListener to addTextListener and getStatistics to
 * getStreamStatistics. The nested types describe what is played (MediaItem with its Clipping
 * window and subtitle Credentials), the callbacks the engine uses or reports through (DrmCallback,
 * UrlPolicy, EventListener, MetadataListener, CueListener), and value types returned to callers
 * (AdRegion, TrackInfo).
 */
package tv.caldalin.smlexoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Player {
    /**
     * Created in the constructor and never replaced, so a Player and its engine share one
     * lifetime.
     */
    private final SmlExoPlayerImpl engine;

    public Player(Context context) {
        this.engine = new SmlExoPlayerImpl(context);
    }

    /**
     * TargetApi only silences lint for API 18 calls. It adds no runtime version check.
     */
    @TargetApi(18)
    public interface DrmCallback {
        /**
         * Both methods receive the DRM scheme UUID with the request and return the response as raw
         * bytes.
         */
        byte[] provideKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request);

        byte[] provideProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request);
    }

    public interface UrlPolicy {
        boolean isUrlAccepted();

        void modifyUrl(Date startDate, Date endDate);

        void setUrl(String url);

        /**
         * The timeout is passed in milliseconds. defaultTimeout supplies a default as an int.
         */
        String waitForUrl(int timeoutMillis);

        int defaultTimeout();
    }

    /**
     * All fields except settings are public and mutable, so a caller can change any option after
     * construction and before prepare.
     */
    public static class MediaItem {
        /**
         * The reference is final, but the Clipping window inside it is mutable and is created
         * fresh for each item.
         */
        public final Clipping settings;
        public boolean pauseLive;
        public Map<String, String> drmOptions;
        public List<Format> formats;
        public List<Credentials> subtitles;
        public List<String> preferredAudioLanguages;
        public List<String> preferredSubtitleLanguages;
        public Map<String, String> requestHeaders;
        public String url;
        public boolean liveSpeedAdjustmentEnabled;
        public int preferredAudioIndex;
        public int preferredTextIndex;
        public int preferredVideoIndex;
        public int contentType;
        public String mimeType;
        public String userAgent;
        public long clockOffsetMs;
        public long offset;
        public long endTime;
        public boolean audioPassThroughAllowed;
        public float bandwidthFraction;
        public float speed;
        public long initialBitrate;
        public long downloadLimit;
        public DrmCallback drmCallback;
        public UrlPolicy urlPolicy;

        /**
         * Mutable item description. Both short constructors chain to the six-argument one, so all
         * defaults are set in one place. An omitted content type becomes -1, and mime type, user
         * agent and request headers become null.
         */
        public MediaItem(String url, long offset) {
            this(url, offset, -1);
        }

        public MediaItem(String url, long offset, int contentType) {
            this(url, offset, contentType, null, null, null);
        }

        public MediaItem(String url, long offset, int contentType, String mimeType, String userAgent, Map<String, String> requestHeaders) {
            this.url = url;
            this.offset = offset;
            this.contentType = contentType;
            this.mimeType = mimeType;
            this.userAgent = userAgent;
            this.requestHeaders = requestHeaders;
            pauseLive = false;
            drmOptions = null;
            preferredAudioIndex = -1;
            // The text index defaults to -2, unlike the -1 used for audio and video.
            preferredTextIndex = -2;
            preferredVideoIndex = -1;
            clockOffsetMs = 0L;
            audioPassThroughAllowed = false;
            liveSpeedAdjustmentEnabled = true;
            // C.TIME_UNSET is ExoPlayer's constant for a time with no value.
            endTime = C.TIME_UNSET;
            bandwidthFraction = 0f;
            // -1 is also the value BandwidthMeterFactory.getBandwidthMeter treats as "reuse the
            // cached meter or the stored bitrate".
            initialBitrate = -1;
            downloadLimit = -1;
            speed = -1;
            settings = new Clipping();
        }

        /**
         * Used as the element type of the subtitles list. All three strings start as null.
         */
        public static final class Credentials {
            public String uri;
            public String mimeType;
            public String language;
        }

        public static final class Clipping {
            public final Window window = new Window();

            public static final class Window {
                public boolean enabled;
                public long durationMs;
                public long thresholdUs;

                /**
                 * A new window is enabled, with duration and threshold at -1.
                 */
                public Window() {
                    enabled = true;
                    durationMs = -1;
                    thresholdUs = -1;
                }
            }
        }
    }

    public static class AdRegion {
        public final long startTimeMs;
        public final long durationMs;

        public AdRegion(long startTimeMs, long durationMs) {
            this.startTimeMs = startTimeMs;
            this.durationMs = durationMs;
        }

        @Override
        public boolean equals(Object o) {
            // The exact class check means a subclass instance never equals an AdRegion, even with
            // the same values.
            if (o == null || o.getClass() != AdRegion.class) return false;
            AdRegion r = (AdRegion) o;
            return this.startTimeMs == r.startTimeMs && this.durationMs == r.durationMs;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal regions always hash
            // alike. For example, (1000, 30000) hashes to 31 × 1000 + 30000 = 61000.
            return 31 * Long.hashCode(startTimeMs) + Long.hashCode(durationMs);
        }
    }

    public interface EventListener {
        void onTracksChanged(TrackInfo[][] trackInfos, int[] selectedTrackIndices);

        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onLoadingChanged(boolean isLoading);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int reason);

        void onTimelineChanged(int reason);

        void onVideoSizeChanged(int width, int height, int rotation, float pixelRatio);

        void onRenderedFirstFrame();

        /**
         * Carries no data. The current regions can be read with getAdRegions.
         */
        void onAdRegionsChanged();

        void onDrmSessionManagerError(Exception e);
    }

    public interface MetadataListener {
        void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata);
    }

    public interface CueListener {
        void onCues(List<com.google.android.exoplayer2.text.Cue> list);
    }

    /**
     * Exactly one of format and groupTrackIndices is non-null, depending on the constructor used.
     */
    public static final class TrackInfo {
        public final Format format;
        public final int[] groupTrackIndices;

        public TrackInfo(Format format) {
            this.format = format;
            this.groupTrackIndices = null;
        }

        public TrackInfo(int[] tracks) {
            this.format = null;
            this.groupTrackIndices = tracks;
        }
    }

    public void setMuted(boolean muted) {
        engine.setMuted(muted);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        engine.setPlayWhenReady(playWhenReady);
    }

    public void setTrackSelection(int rendererType, int trackIndex) {
        engine.selectTrack(rendererType, trackIndex);
    }

    public void setVideoSurface(Surface surface) {
        engine.setVideoSurface(surface);
    }

    public void setVolume(float volume) {
        engine.setVolume(volume);
    }

    public void stop(boolean resetPosition) {
        engine.stop(resetPosition);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        engine.addAnalyticsListener(listener);
    }

    public void addEventListener(EventListener listener) {
        engine.addPlayerListener(listener);
    }

    public void addCueListener(CueListener listener) {
        engine.addTextListener(listener);
    }

    /**
     * Same as passing null to setVideoSurface.
     */
    public void clearVideoSurface() {
        setVideoSurface(null);
    }

    public AdRegion[] getAdRegions() {
        return engine.getAdRegions();
    }

    public Format getAudioFormat() {
        return engine.getAudioFormat();
    }

    public long getBufferedPosition() {
        return engine.getBufferedPosition();
    }

    public int getContentType() {
        return engine.getContentType();
    }

    public long getCurrentPosition() {
        return engine.getCurrentPosition();
    }

    public long getDuration() {
        return engine.getDuration();
    }

    public long getLiveOffset() {
        return engine.getLiveOffset();
    }

    public boolean isMuted() {
        return engine.isMuted();
    }

    public boolean getPlayWhenReady() {
        return engine.getPlayWhenReady();
    }

    public int getPlaybackState() {
        return engine.getPlaybackState();
    }

    public int getSelectedTrackIndex(int rendererType) {
        // The single-argument form always asks for the overridden selection.
        return getSelectedTrackIndex(rendererType, true);
    }

    public int getSelectedTrackIndex(int rendererType, boolean overridden) {
        return engine.getSelectedTrackIndex(rendererType, overridden);
    }

    public StreamStatistics getStatistics() {
        return engine.getStreamStatistics();
    }

    public int getTrackCount(int rendererType) {
        return engine.getTrackCount(rendererType);
    }

    public TrackInfo getTrackInfo(int rendererType, int trackIndex) {
        return engine.getTrackInfo(rendererType, trackIndex);
    }

    public Format getVideoFormat() {
        return engine.getVideoFormat();
    }

    public float getVolume() {
        return engine.getVolume();
    }

    public void prepare(MediaItem mediaItem) {
        engine.setDataSource(mediaItem);
    }

    public void release() {
        engine.reset();
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        engine.removeAnalyticsListener(listener);
    }

    public void seekTo(long positionMs) {
        engine.seekTo(positionMs);
    }

    public void setDebugLogging(boolean enabled) {
        engine.setDebugLogging(enabled);
    }

}
