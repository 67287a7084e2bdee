/*
 * Declares the analytics callback contract. Every method takes an EventTime first, followed by
 * event data built from ExoPlayer types (Format, DecoderCounters, DecoderReuseEvaluation,
 * LoadEventInfo, MediaLoadData, ExoPlaybackException) and from this package's Player.AdRegion and
 * Player.TrackInfo. No method has a default body, so an implementer must supply all of them.
 * Listeners are attached and detached through Player.addAnalyticsListener and
 * Player.removeAnalyticsListener, and PlayerEvents' static methods take a listener together with
 * an EventTime. EventTime itself is an immutable record of three millisecond values.
 */
package tv.caldalin.smlexoplayer;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;
import java.util.List;

public interface AnalyticsListener {
    /**
     * Reports the new period's index together with a window position in milliseconds.
     */
    void onMediaPeriodCreated(final EventTime eventTime, int periodIndex, long windowPositionMs);

    /**
     * onLoadStarted, onLoadCompleted, onLoadCanceled and onLoadError share the same LoadEventInfo
     * and MediaLoadData pair, so one load can be followed across them.
     */
    void onLoadCompleted(final EventTime eventTime, final LoadEventInfo loadEventInfo,
                         final MediaLoadData mediaLoadData);

    void onVolumeChanged(final EventTime eventTime, float volume);

    void onAudioDisabled(final EventTime eventTime);

    void onAudioEnabled(final EventTime eventTime);

    void onVideoDisabled(final EventTime eventTime);

    void onLoadingChanged(final EventTime eventTime, boolean isLoading);

    /**
     * Both the old and new arrays are passed. Player.AdRegion compares by start time and duration,
     * so elements can be matched by value.
     */
    void onAdRegionsChanged(final EventTime eventTime, Player.AdRegion[] oldRegions, Player.AdRegion[] newRegions);

    /**
     * The list holds ExoPlayer Metadata objects, unlike Player.CueListener.onCues, which receives
     * Cue objects.
     */
    void onCues(final EventTime eventTime, final List<com.google.android.exoplayer2.metadata.Metadata> cues);

    void onSeekStarted(final EventTime eventTime, long seekPositionMs);

    /**
     * Mixes units: the buffered position is a long, bytesLoaded is a byte count, and the buffered
     * duration is an int in milliseconds.
     */
    void onBandwidthSample(final EventTime eventTime, long farthestBufferedPosition, long bytesLoaded, int bufferedDurationMs);

    void onAudioSinkError(final EventTime eventTime, final Exception error);

    void onAudioDecoderDisabled(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onDrmSessionError(final EventTime eventTime, final Exception error);

    void onDrmKeysLoaded(final EventTime eventTime);

    /**
     * Along with the new Format, the DecoderReuseEvaluation carries the decision on whether the
     * existing decoder can be kept. onVideoInputFormatChanged has the same shape.
     */
    void onAudioInputFormatChanged(final EventTime eventTime, final Format format, final DecoderReuseEvaluation decoderReuseEvaluation);

    void onDrmKeysRestored(final EventTime eventTime);

    /**
     * Carries the IOException together with wasCanceled, alongside the same load data as the other
     * load callbacks.
     */
    void onLoadError(final EventTime eventTime, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData,
                     final IOException error, final boolean wasCanceled);

    /**
     * Gives both when the decoder was initialized and how long that took, each as a long in
     * milliseconds. The video variant has the same parameters.
     */
    void onAudioDecoderInitialized(final EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs);

    /**
     * Rotation is passed as degrees not yet applied, and the pixel aspect ratio as a float.
     * Player.EventListener.onVideoSizeChanged receives the same four values without the EventTime.
     */
    void onVideoSizeChanged(final EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onLoadStarted(final EventTime eventTime, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData);

    void onVideoCodecError(final EventTime eventTime, final Exception error);

    /**
     * playbackState is a raw int whose values are defined by the player implementation.
     */
    void onPlayerStateChanged(final EventTime eventTime, boolean playWhenReady, int playbackState);

    void onRepeatModeChanged(final EventTime eventTime, int repeatMode);

    void onLoadCanceled(final EventTime eventTime, final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData);

    void onTimelineChanged(final EventTime eventTime, int reason);

    void onSourceInfoRefreshed(final EventTime eventTime, Object manifest, long loadDurationMs);

    void onPositionDiscontinuity(final EventTime eventTime, int reason);

    void onVideoInputFormatChanged(final EventTime eventTime, final Format format, final DecoderReuseEvaluation decoderReuseEvaluation);

    void onVideoDecoderCounters(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onAudioCodecError(final EventTime eventTime, final Exception error);

    void onAudioDecoderReleased(final EventTime eventTime, String decoderName);

    void onDroppedVideoFrames(final EventTime eventTime, int droppedFrames, long elapsedMs);

    void onRenderedFirstFrame(final EventTime eventTime);

    void onAudioDecoderCounters(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onVideoDecoderInitialized(final EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onVideoDecoderReleased(final EventTime eventTime, String decoderName);

    void onSeekProcessed(final EventTime eventTime);

    void onSurfaceSizeChanged(final EventTime eventTime, int width, int height);

    /**
     * The enable and disable callbacks for audio and video decoders each carry the DecoderCounters
     * snapshot at that moment.
     */
    void onVideoEnabled(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onShuffleModeChanged(final EventTime eventTime, int firstIndex);

    /**
     * trackInfos is indexed first by renderer and then by track. The three int arrays give, per
     * renderer, the selected, overriding and default track indices.
     */
    void onTracksChanged(final EventTime eventTime, Player.TrackInfo[][] trackInfos, int[] selectedTrackIndices, int[] overrideTrackIndices, int[] defaultTrackIndices);

    void onAudioUnderrun(final EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    /**
     * Unlike the other DRM callbacks, this one reports a state together with the current position
     * and total duration.
     */
    void onDrmSessionReleased(final EventTime eventTime, int state, long currentPosition, long totalDuration);

    void onUpstreamDiscarded(final EventTime eventTime, final MediaLoadData mediaLoadData);

    void onDownstreamFormatChanged(final EventTime eventTime, final MediaLoadData mediaLoadData);

    void onMetadata(final EventTime eventTime, final com.google.android.exoplayer2.metadata.Metadata metadata);

    /**
     * Receives the same ExoPlaybackException type that Player.EventListener.onPlayerError does.
     */
    void onPlayerError(final EventTime eventTime, final ExoPlaybackException error);

    void onIsPlayingChanged(final EventTime eventTime, boolean isPlaying);

    void onPlaybackParametersChanged(final EventTime eventTime);

    void onMediaItemTransition(final EventTime eventTime, int reason);

    void onDrmKeysRemoved(final EventTime eventTime);

    void onAudioDecoderEnabled(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onVideoDecoderDisabled(final EventTime eventTime, final DecoderCounters decoderCounters);

    void onVideoFrameProcessingOffset(final EventTime eventTime, long totalProcessingOffsetUs, int frameCount);

    void onDrmSessionAcquired(final EventTime eventTime, int state);

    void onAudioSessionIdChanged(final EventTime eventTime, int audioSessionId);

    /**
     * A class nested in an interface is implicitly public and static, so it can be built without
     * any listener instance.
     */
    final class EventTime {

        /**
         * All three fields are final longs in milliseconds, so an instance never changes after
         * construction and can be shared across callbacks.
         */
        public final long realtimeMs;
        public final long currentPositionMs;
        public final long absolutePositionMs;

        /**
         * The second argument, eventPositionMs, and the last, totalBufferedDurationMs, are
         * discarded, so currentPositionMs comes third.
         */
        public EventTime(long realtimeMs, long eventPositionMs, long currentPositionMs, long absolutePositionMs, long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.currentPositionMs = currentPositionMs;
            this.absolutePositionMs = absolutePositionMs;
        }
    }

}
