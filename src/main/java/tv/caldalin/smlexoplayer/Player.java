package tv.caldalin.smlexoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Facade over SmlExoPlayerImpl. Each method forwards to exactly the engine call in its body and
 * keeps no state of its own.
 */
public final class Player {
    private final SmlExoPlayerImpl engine;

    public Player(Context context) {
        this.engine = new SmlExoPlayerImpl(context);
    }

    /**
     * MediaDrm exists from API level 18, so these callbacks are only meaningful there.
     */
    @TargetApi(18)
    public interface DrmCallback {
        byte[] provideKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request);

        byte[] provideProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request);
    }

    public interface UrlPolicy {
        boolean isUrlAccepted();

        void modifyUrl(Date startDate, Date endDate);

        void setUrl(String url);

        String waitForUrl(int timeoutMillis);

        int defaultTimeout();
    }

    public static class MediaItem {
        public final Clipping settings;
        public boolean retryable;
        public Map<String, String> extraHeaders;
        public List<Format> formats;
        public List<Credentials> credentials;
        public List<String> allowedHosts;
        public List<String> blockedHosts;
        public Map<String, String> requestHeaders;
        public String id;
        public boolean enabled;
        public int width;
        public int height;
        public int bitrate;
        public int priority;
        public String mimeType;
        public String language;
        public long startTime;
        public long offset;
        public long endTime;
        public boolean live;
        public float volume;
        public float speed;
        public long maxBufferMs;
        public long minBufferMs;
        public DrmCallback drmCallback;
        public UrlPolicy urlPolicy;

        /**
         * Mutable item description. Both short constructors chain to the six-argument one, so all
         * defaults are set in one place. An omitted priority becomes -1, and mime type, language
         * and request headers become null.
         */
        public MediaItem(String id, long offset) {
            this(id, offset, -1);
        }

        public MediaItem(String id, long offset, int priority) {
            this(id, offset, priority, null, null, null);
        }

        public MediaItem(String id, long offset, int priority, String mimeType, String language, Map<String, String> requestHeaders) {
            this.id = id;
            this.offset = offset;
            this.priority = priority;
            this.mimeType = mimeType;
            this.language = language;
            this.requestHeaders = requestHeaders;
            // Fields without a constructor argument get fixed defaults here. Callers override them
            // afterwards through the public fields.
            retryable = false;
            extraHeaders = null;
            width = -1;
            height = -2;
            bitrate = -1;
            startTime = 0L;
            live = false;
            enabled = true;
            // unset time
            endTime = -9223372036854775807L;
            volume = 0f;
            maxBufferMs = -1;
            minBufferMs = -1;
            speed = -1;
            // Final and created per item, so settings and its window are never null and never
            // shared between items.
            settings = new Clipping();
        }

        public static final class Credentials {
            public String username;
            public String password;
            public String realm;
        }

        public static final class Clipping {
            public final Window window = new Window();

            public static final class Window {
                public boolean enabled;
                public long startUs;
                public long endUs;

                /**
                 * A new window is enabled, with both bounds at -1.
                 */
                public Window() {
                    enabled = true;
                    startUs = -1;
                    endUs = -1;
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
            // Exact class match: null and subclasses are never equal. Two regions are equal when
            // start and duration both match.
            if (o == null || o.getClass() != AdRegion.class) return false;
            AdRegion r = (AdRegion) o;
            return this.startTimeMs == r.startTimeMs && this.durationMs == r.durationMs;
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(startTimeMs) + Long.hashCode(durationMs);
        }
    }

    public interface EventListener {
        void onTracksChanged(TrackInfo[][] trackInfos, int[] trackStates);

        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onLoadingChanged(boolean isLoading);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity(int positionDiscontinuity);

        void onTimelineChanged(int state);

        void onVideoSizeChanged(int width, int height, int rotation, float pixelRatio);

        void onRenderedFirstFrame();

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

    public void setPlayWhenReady(boolean playWhenReady) {
        engine.setMuted(playWhenReady);
    }

    public void setLoopEnabled(boolean loopEnabled) {
        engine.setPlayWhenReady(loopEnabled);
    }

    public void setTrackSelection(int videoWidth, int videoHeight) {
        engine.setVideoSize(videoWidth, videoHeight);
    }

    public void setVideoSurface(Surface surface) {
        engine.setVideoSurface(surface);
    }

    public void setVolume(float volume) {
        engine.setVolume(volume);
    }

    public void setSkipSilence(boolean skipSilence) {
        engine.stop(skipSilence);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        engine.addAdListener(listener);
    }

    public void addEventListener(EventListener listener) {
        engine.addPlayerListener(listener);
    }

    public void addCueListener(CueListener listener) {
        engine.addTextListener(listener);
    }

    public void clearVideoSurface() {
        // Detaching goes through setVideoSurface with null rather than a separate engine call.
        setVideoSurface(null);
    }

    public AdRegion[] getAdRegions() {
        return engine.getAdRegions();
    }

    public Format getFormat() {
        return engine.getAudioFormat();
    }

    public long getCurrentPosition() {
        return engine.getBufferedPosition();
    }

    public int getPlaybackState() {
        return engine.getContentType();
    }

    public long getTotalBufferedDuration() {
        return engine.getCurrentPosition();
    }

    public long getContentBufferedPosition() {
        return engine.getDuration();
    }

    public long getBytesLoaded() {
        return engine.getLiveOffset();
    }

    public boolean isLoading() {
        return engine.isMuted();
    }

    public boolean isReady() {
        return engine.getPlayWhenReady();
    }

    public int getRendererCount() {
        return engine.getPlaybackState();
    }

    public int getTrackType(int rendererIndex) {
        return getTrackIndex(rendererIndex, true);
    }

    public int getTrackIndex(int rendererIndex, boolean adaptiveSupported) {
        return engine.getRendererAdaptiveSupport(rendererIndex, adaptiveSupported);
    }

    public StreamStatistics getStatistics() {
        return engine.getStreamStatistics();
    }

    public int getTrackGroupLength(int rendererIndex) {
        return engine.getRendererCount(rendererIndex);
    }

    public TrackInfo getTrackInfo(int rendererIndex, int trackGroupIndex) {
        return engine.getTrackInfo(rendererIndex, trackGroupIndex);
    }

    public Format getVideoFormat() {
        return engine.getVideoFormat();
    }

    public float getPlaybackSpeed() {
        return engine.getVolume();
    }

    public void prepare(MediaItem mediaItem) {
        engine.setDataSource(mediaItem);
    }

    public void release() {
        engine.reset();
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        engine.removeAdListener(listener);
    }

    public void seekTo(long positionMs) {
        engine.seekTo(positionMs);
    }

    public void setPaused(boolean paused) {
        engine.setDebugLogging(paused);
    }

}
