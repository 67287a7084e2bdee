/*
 * Wraps one SimpleExoPlayer at a time and presents it to callers with timeline-relative positions,
 * masked positions while seeks are outstanding, ad regions built from cues, and its own listener
 * and statistics types. setDataSource releases any earlier player and calls startPlayback.
 * startPlayback either uses the content type the item carries or asks ContentTypeUtil to detect
 * it, and both paths end in onContentTypeKnown. That method builds the player and attaches the
 * video output, clock, cue tracker and load error policy, then sets the media source and prepares.
 * The inner PlayerEventForwarder receives the player and analytics callbacks, updates shared state
 * such as pendingSeekCount, currentTimeline, formats and decoder counters, and passes events on to
 * the listener lists. playbackRequestId ties each detection result to the request that started it,
 * so results from an earlier request are ignored.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ExoPlaybackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.caldalin.smlexoplayer.cue.CueTracker;
import tv.caldalin.smlexoplayer.cue.DashCueTracker;
import tv.caldalin.smlexoplayer.live.LiveOffsetMediaSource;
import tv.caldalin.smlexoplayer.time.Clock;
import tv.caldalin.smlexoplayer.time.TimeUtils;

/**
 * exoPlayer stays null until a content type is known and again after releasePlayer, so most
 * getters return TIME_UNSET, EMPTY_STATE_VALUE, 0, null or the requested value in that case
 * instead of asking the player.
 */
class SmlExoPlayerImpl {

    private static final String TAG = "SmlExoPlayerImpl";
    /**
     * Used throughout to mean "no value".
     */
    private static final long TIME_UNSET = C.TIME_UNSET;
    /**
     * Returned by the track index queries when there is no player.
     */
    private static final int EMPTY_STATE_VALUE = -2;
    /**
     * Value written to streamStatistics.sourceType when no media item has been set yet.
     */
    private static final int SOURCE_TYPE_NONE = 0;
    /**
     * One shared zero-length array used for both region fields whenever there are no cues;
     * updateAdRegions allocates a new array only when the cue count no longer matches the current
     * length.
     */
    private static final Player.AdRegion[] EMPTY_REGIONS = new Player.AdRegion[0];

    /**
     * Application context given to the player, renderers factory and track selector each time a
     * player is created.
     */
    private final Context appContext;
    private final String userAgent;
    /**
     * One forwarder instance serves every player this object creates; it is registered in
     * createPlayer and removed in releasePlayer.
     */
    private final PlayerEventForwarder eventForwarder;
    /**
     * Copy-on-write lists, so a listener may add or remove listeners from inside a callback
     * without disturbing the loop that is calling it.
     */
    private final CopyOnWriteArrayList<Player.EventListener> playerListeners;
    private final CopyOnWriteArrayList<AnalyticsListener> analyticsListeners;
    private final CopyOnWriteArrayList<Player.CueListener> textListeners;
    private final CopyOnWriteArrayList<Player.MetadataListener> metadataListeners;
    /**
     * Scratch window reused by updateLiveOffset, getCurrentPosition's debug log and
     * getStreamStatistics; each use overwrites its contents, so no value read from it survives to
     * a later call.
     */
    private final Timeline.Window window;
    /**
     * Converts between the player's per-window positions and the relative and absolute positions
     * this class reports; its clock is replaced for each playback in onContentTypeKnown.
     */
    private final PositionAdapter timelineHelper;
    private final TrackSelectionHelper trackSelectorAdapter;
    /**
     * Last state sent to playerListeners; setPlayerState compares against it so the same state is
     * not sent twice in a row.
     */
    private int playbackState;
    private final MediaSourceBuilder mediaSourceBuilder;
    /**
     * Set only by onTimelineChanged, so it is null until the first timeline arrives;
     * updateLiveOffset, updateAdRegions and getStreamStatistics all check for null before using
     * it.
     */
    private Timeline currentTimeline;
    /**
     * Both arrays are filled in the same loop, index for index: publishedAdRegions holds positions
     * from getPositionMs and adRegions holds absolute positions from getAbsolutePositionMs.
     */
    private Player.AdRegion[] publishedAdRegions, adRegions;
    /**
     * A new policy is created for each playback, told by onTimelineChanged whether the timeline is
     * live, and asked by translateError whether a source error is a not-found error.
     */
    private LiveLoadErrorPolicy loadErrorPolicy;
    /**
     * CueTracker.EMPTY between playbacks and a DashCueTracker during one; the tracker's callback
     * calls updateAdRegions.
     */
    private CueTracker cueTracker;
    /**
     * -1 means unknown; set to the detected or supplied type before createPlayer reads it to
     * choose buffer thresholds.
     */
    private int contentType;
    /**
     * Advanced by each startPlayback; onContentTypeKnown drops any result whose id differs, so
     * only the newest request can create a player.
     */
    private int playbackRequestId;
    /**
     * The item given to setDataSource; read throughout playback setup and by getStreamStatistics,
     * and kept after reset.
     */
    private Player.MediaItem playStartArgs;
    /**
     * Difference between the live start position and clock.now(), estimated once per playback by
     * updateLiveOffset; TIME_UNSET until then.
     */
    private long liveOffsetMs;
    private SimpleExoPlayer exoPlayer;
    /**
     * An OffsetClock built per playback from the item's clockOffsetMs and shared with
     * timelineHelper, so both use the same notion of now.
     */
    private Clock clock;
    /**
     * The same object as sourceListener, held as a BandwidthMeter so getStreamStatistics can read
     * its bitrate estimate.
     */
    private BandwidthMeter bandwidthMeter;
    /**
     * Absolute time of the newest counted seek target; getMaskingPosition converts it back to a
     * reported position while isMaskingPosition holds.
     */
    private long maskingPositionMs;
    /**
     * Number of events still expected after seeks. Seek discontinuities and rendered first frames
     * decrement it; STATE_IDLE, and STATE_READY without a video format, clear it to 0. Positions
     * are masked while it is above 0.
     */
    private int pendingSeekCount;
    /**
     * What the caller last asked for, kept so it can be applied to a player that is created later,
     * and reported by getPlayWhenReady while no player exists.
     */
    private boolean playWhenReadyRequested;
    /**
     * Last flag sent to playerListeners, compared together with playbackState in setPlayerState.
     */
    private boolean playWhenReady;
    /**
     * Passed to createMediaSource as the transfer listener; the same object as bandwidthMeter.
     */
    private TransferListener sourceListener;
    /**
     * True once the current preparation reached STATE_READY; cleared by stop and when a new media
     * source is set. setPlayWhenReady repositions on resume only while it is true.
     */
    private boolean readyNotified;
    /**
     * Video outputs are remembered here so onContentTypeKnown can attach one to a player created
     * after they were set; reset clears all three.
     */
    private EmptySurfaceHolder surfaceHolder;
    private TextureView textureView;
    private Surface videoSurface;

    /**
     * Set when a renderer is enabled and cleared when it is disabled; videoDecoderCounters
     * supplies the displayed and dropped frame counts in getStreamStatistics.
     */
    private DecoderCounters audioDecoderCounters, videoDecoderCounters;
    /**
     * audioFormat and videoFormat follow the decoders' input formats; downloadFormat follows the
     * downstream format of loads whose track type is default or video.
     */
    private Format audioFormat, videoFormat, downloadFormat;
    /**
     * When true, each newly created player gets REPEAT_MODE_ALL before prepare.
     */
    private boolean loopEnabled;
    /**
     * volume and muted are always applied together as muted ? 0 : volume, so muting never loses
     * the stored volume.
     */
    private float volume;
    private boolean muted;
    /**
     * Static, so setDebugLogging on any instance switches verbose logging for all instances.
     */
    private static boolean debugLogging;
    /**
     * One object reused by every getStreamStatistics call; each call refills it, and callers
     * always receive this same instance.
     */
    private final StreamStatistics streamStatistics;

    static {
        // Runs once when the class loads, so the native library names are registered with
        // FfmpegLibrary before any player with extension renderers can exist.
        FfmpegLibrary.setLibraries("avutil_sml", "swresample_sml", "avcodec_sml", "ffmpeg_sml");
    }

    /**
     * Creates no player; only listeners, helpers, the statistics holder and MediaSourceBuilder
     * exist until setDataSource is called.
     */
    SmlExoPlayerImpl(final Context context) {

        Log.i(TAG, "Init SmlExoPlayer 2.14.4.2");

        appContext = context;
        playbackRequestId = 0;
        eventForwarder = new PlayerEventForwarder();
        playerListeners = new CopyOnWriteArrayList<>();
        analyticsListeners = new CopyOnWriteArrayList<>();
        textListeners = new CopyOnWriteArrayList<>();
        metadataListeners = new CopyOnWriteArrayList<>();
        // Starts as STATE_IDLE, matching what getPlaybackState returns when there is no player.
        playbackState = com.google.android.exoplayer2.Player.STATE_IDLE;
        window = new Timeline.Window();
        timelineHelper = new PositionAdapter();
        trackSelectorAdapter = new TrackSelectionHelper();
        muted = false;
        volume = 1.0f;
        // -1 marks the content type as unknown until the media item supplies it or detection
        // reports it.
        contentType = -1;
        playWhenReadyRequested = false;
        // Both region arrays must be non-null before any updateAdRegions call, which clones
        // adRegions and reads both lengths.
        resetAdState();

        // Default user agent built from the app's label; startPlayback uses it for detection when
        // the item has no user agent of its own.
        userAgent = Util.getUserAgent(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a thread that has one.
        mediaSourceBuilder = new MediaSourceBuilder(context, new Handler(), eventForwarder, userAgent, trackSelectorAdapter);
        streamStatistics = new StreamStatistics();
    }

    /**
     * A cause of type ExoTimeoutException with timeoutOperation TIMEOUT_OPERATION_RELEASE is swallowed. Passing quiet avoids logging the same
     * error twice, because the analytics path checks it as well.
     */
    private boolean isReleaseTimeoutError(final ExoPlaybackException error, boolean quiet) {
        // Only the direct cause is examined; a timeout exception nested deeper in the cause chain
        // is not matched and the error is passed on.
        if (error.getCause() instanceof ExoTimeoutException) {
            final ExoTimeoutException re = (ExoTimeoutException) error.getCause();
            if (re.timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) {
                if (!quiet) {
                    Log.w(TAG, "ignore release timeout", re);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are masked while the timeline from exoPlayer.getCurrentTimeline() reports isEmpty() or while any counted
     * seek is outstanding.
     */
    private boolean isMaskingPosition() {
        // Callers must have checked that exoPlayer is non-null; getBufferedPosition and
        // getCurrentPosition both do.
        return exoPlayer.getCurrentTimeline().isEmpty() || pendingSeekCount > 0;
    }

    private void startPlayback() {
        // setDataSource assigns playStartArgs just before calling here.
        if (null == playStartArgs) {
            throw new IllegalStateException("Play start args was not set");
        }

        // A new id makes any detection result still on its way from an earlier request stale.
        playbackRequestId = nextPlaybackId();

        // A content type other than -1 is taken as known, and the player is created at
        // once on this thread.
        if (playStartArgs.contentType != -1) {
            onContentTypeKnown(playStartArgs.contentType, playbackRequestId);
        } else {
            // A non-empty item user agent is passed in place of the user agent for detection.
            String userAgentForTypeDetection = TextUtils.isEmpty(playStartArgs.userAgent) ? userAgent : playStartArgs.userAgent;
            // The result may arrive later, possibly on another thread; onContentTypeKnown compares
            // the id passed back with playbackRequestId before acting on it.
            ContentTypeUtil.determineType(playStartArgs.url, playStartArgs.mimeType, userAgentForTypeDetection, playStartArgs.requestHeaders, playbackRequestId, this::onContentTypeKnown);
        }
    }

    /**
     * @return Absolute position
     */
    private long toAbsolutePosition(final long offset) {
        // The conversion needs the current timeline, so without a player the input is returned
        // unchanged.
        if (exoPlayer != null) {
            return timelineHelper.toAbsolutePosition(exoPlayer.getCurrentTimeline(), offset);
        }
        return offset;
    }

    /**
     * Called only while isMaskingPosition holds. A live stream whose masking target is still 0
     * reports the live offset; otherwise the absolute maskingPositionMs is converted back against
     * the current timeline with getRealPosition.
     */
    private long getMaskingPosition() {
        long liveOffset = getLiveOffset();
        if (liveOffset != TIME_UNSET && maskingPositionMs == 0) {
            return liveOffset;
        } else {
            final Timeline timeline = exoPlayer.getCurrentTimeline();
            return timelineHelper.getRealPosition(timeline, maskingPositionMs);
        }
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative id; for example 5
     * gives 6 and Integer.MAX_VALUE gives 0.
     */
    private int nextPlaybackId() {
        int res = playbackRequestId;
        if (res == Integer.MAX_VALUE) {
            res = 0;
        } else {
            res++;
        }
        return res;
    }

    /**
     * Four entries, one per renderer type 0 to 3; each is EMPTY_STATE_VALUE when there is no
     * player.
     */
    private int[] getDefaultTrackIndices() {
        int[] r = new int[4];
        for (int i = 0; i < r.length; i++) {
            r[i] = getDefaultTrackIndex(i);
        }
        return r;
    }

    /**
     * One entry per renderer in the player's renderer order; onContentTypeKnown passes this to
     * setPreferredTracks.
     */
    private int[] getTrackTypes() {
        int rendererCount = exoPlayer.getRendererCount();
        final int[] trackTypes = new int[rendererCount];
        for (int i = 0; i < trackTypes.length; i++) {
            trackTypes[i] = exoPlayer.getRendererType(i);
        }
        return trackTypes;
    }

    /**
     * overridden chooses which of the helper's two selection views is read; the four entries
     * follow the same renderer-type order as getDefaultTrackIndices.
     */
    private int[] getSelectedTrackIndices(boolean overridden) {
        int[] r = new int[4];
        for (int i = 0; i < r.length; i++) {
            r[i] = getSelectedTrackIndex(i, overridden);
        }
        return r;
    }

    /**
     * Four rows. Without a player every row is empty, because getTrackCount returns 0.
     */
    private Player.TrackInfo[][] getTrackGroups() {
        Player.TrackInfo[][] withRenderers = new Player.TrackInfo[4][];
        for (int r = 0; r < 4; r++) {
            withRenderers[r] = new Player.TrackInfo[getTrackCount(r)];
            for (int g = 0; g < withRenderers[r].length; g++) {
                withRenderers[r][g] = getTrackInfo(r, g);
            }
        }
        return withRenderers;
    }

    private void createPlayer() {
        // The assertion throws if a player already exists, so callers must release the earlier one
        // first; setDataSource does this through releasePlayer.
        Assertions.checkState(exoPlayer == null);
        // Content type 3 gets 100 for both values named for playback and rebuffering. Other types
        // get the library defaults, and so do the first two values in both cases.
        final int bufferForPlayback = (contentType == 3) ? 100 : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
        final int bufferForRebuffer = (contentType == 3) ? 100 : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        loadControlBuilder.setBufferDurationsMs(
                DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                bufferForPlayback,
                bufferForRebuffer
        );
        DefaultLoadControl loadControl = loadControlBuilder.build();
        // The media item decides which bandwidth meter is used; the same object then serves as
        // this class's BandwidthMeter, the media source's TransferListener and the player's meter.
        final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter dmsBandwidthMeter = mediaSourceBuilder.getBandwidthMeter(playStartArgs);
        bandwidthMeter = dmsBandwidthMeter;
        sourceListener = dmsBandwidthMeter;
        // The selector is built here, before getTrackSelector hands it to the Builder below.
        trackSelectorAdapter.initSelector(appContext, playStartArgs.bandwidthFraction);
        DefaultRenderersFactory rf = new ExtendedRenderersFactory(appContext, playStartArgs.audioPassThroughAllowed);
        // With PREFER mode the extension renderers are tried before the platform decoders for a
        // track.
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        if (debugLogging) {
            Log.i(TAG, "create exoplayer instance on thread: " + Thread.currentThread().getName());
        }
        exoPlayer = new SimpleExoPlayer.Builder(appContext, rf, trackSelectorAdapter.getTrackSelector(),
                new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(appContext, new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()),
                loadControl, dmsBandwidthMeter, new AnalyticsCollector(com.google.android.exoplayer2.util.Clock.DEFAULT)).build();
        // Registered as both player listener and analytics listener; releasePlayer removes both
        // registrations.
        exoPlayer.addListener(eventForwarder);
        exoPlayer.addAnalyticsListener(eventForwarder);
    }

    /**
     * Errors of TYPE_SOURCE that loadErrorPolicy classes as not found are replaced by a new error
     * around an BehindLiveWindowException. Null and all other errors pass through unchanged.
     */
    private ExoPlaybackException translateError(ExoPlaybackException sourceError) {
        ExoPlaybackException translatedError = sourceError;
        if (sourceError != null && sourceError.type == ExoPlaybackException.TYPE_SOURCE && loadErrorPolicy != null && loadErrorPolicy.isNotFoundError(sourceError.getSourceException())) {
            // The new exception replaces the original, so listeners no longer see the source
            // exception that was classed as not found.
            translatedError = ExoPlaybackException.createForSource(new com.google.android.exoplayer2.source.BehindLiveWindowException());
        }
        return translatedError;
    }

    private void updatePlayerState() {
        // Pushes the current getter values through setPlayerState, so listeners hear only if
        // something changed; without a player that is playWhenReadyRequested with STATE_IDLE.
        setPlayerState(getPlayWhenReady(), getPlaybackState());
    }

    private void setPlayerState(boolean newPlayWhenReady, int newPlaybackState) {
        // Listeners are called before the fields change, so a listener reading playWhenReady or
        // playbackState from this object during the callback still sees the old values.
        if (this.playWhenReady != newPlayWhenReady || playbackState != newPlaybackState) {
            for (Player.EventListener l : playerListeners) {
                l.onPlayerStateChanged(newPlayWhenReady, newPlaybackState);
            }
            this.playWhenReady = newPlayWhenReady;
            playbackState = newPlaybackState;
        }
    }

    private void updateLiveOffset() {
        // Estimate the live offset once per live timeline.
        if (currentTimeline != null && currentTimeline.getWindowCount() > 0 && liveOffsetMs == TIME_UNSET &&
                TimeUtils.isLiveTimeline(currentTimeline, window)) {
            // An absolute live start from the media source builder, when known, wins over the
            // estimate made from the window. Example: live start 95000 at now 100000 gives -5000.
            long liveStartAbs = mediaSourceBuilder.getLiveOffset();
            if (liveStartAbs != TIME_UNSET) {
                liveOffsetMs = liveStartAbs - clock.now();
            } else {
                if (currentTimeline.getWindowCount() == 1) {
                    currentTimeline.getWindow(0, window);
                    if (window.windowStartTimeMs != TIME_UNSET && window.getDurationMs() != TIME_UNSET) {
                        // Fallback for a single window with both values set. Example: now 100000,
                        // windowStartTimeMs 60000 and getDurationMs() 30000 give 10000.
                        long pastWindowEndMs = clock.now() - (window.windowStartTimeMs + window.getDurationMs());
                        // The estimate is made only once the window end lies more than 2500 ms in
                        // the past. Otherwise liveOffsetMs stays TIME_UNSET, getLiveOffset reports
                        // -30000, and the next timeline change tries again.
                        long uncertaintyMs = 2500;
                        if (pastWindowEndMs > uncertaintyMs) {
                            // Continuing the example above: windowStartTimeMs 60000, default
                            // position 20000 and now 100000 give 60000 + 20000 - 100000 = -20000.
                            liveOffsetMs = window.windowStartTimeMs + window.getDefaultPositionMs() - clock.now();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the thread that delivers the detection result; for an item with a known content type
     * that is the thread that called setDataSource.
     */
    private void onContentTypeKnown(final int detectedContentType, final int reqId) {
        if (reqId != playbackRequestId) {
            Log.w(TAG, "got stale contentTypeKnown event, ignoring");
            return;
        }
        contentType = detectedContentType;
        createPlayer();
        if (exoPlayer == null) {
            return;
        }

        // Cleared before the media source is set, so the first live timeline of this playback
        // makes a fresh estimate.
        liveOffsetMs = TIME_UNSET;
        // Video and audio indices below -2 are passed as -1, and a text index below -2 as -2. Values of -2 and
        // above pass through unchanged.
        trackSelectorAdapter.setPreferredTracks(getTrackTypes(), playStartArgs.preferredVideoIndex < EMPTY_STATE_VALUE ? -1 : playStartArgs.preferredVideoIndex, playStartArgs.preferredAudioIndex < EMPTY_STATE_VALUE ? -1 : playStartArgs.preferredAudioIndex, playStartArgs.preferredTextIndex < EMPTY_STATE_VALUE ? EMPTY_STATE_VALUE : playStartArgs.preferredTextIndex, playStartArgs.preferredAudioLanguages, playStartArgs.preferredSubtitleLanguages);
        // Applies any setPlayWhenReady call made before the player existed.
        exoPlayer.setPlayWhenReady(playWhenReadyRequested);
        // Only one output is attached: textureView first, then surfaceHolder, then videoSurface.
        // videoSurface may be null here.
        if (textureView != null) {
            exoPlayer.setVideoTextureView(textureView);
        } else if (surfaceHolder != null) {
            exoPlayer.setVideoSurfaceHolder(surfaceHolder);
        } else {
            exoPlayer.setVideoSurface(videoSurface);
        }
        // The clock must reach timelineHelper before any position is converted, and clockOffsetMs
        // fixes its offset for this stream.
        clock = new Clock.OffsetClock(playStartArgs.clockOffsetMs);
        timelineHelper.setClock(clock);
        // Cue changes call updateAdRegions with a reason, and updateAdRegions rebuilds both region
        // arrays from this tracker.
        cueTracker = new DashCueTracker(i -> updateAdRegions(i));
        // TIME_UNSET means no start position. Otherwise 0 becomes 1, a negative offset counts back
        // from clock.now() and a positive offset is taken as absolute. Example: offset -60000 at
        // now 1000000 gives 940000.
        final boolean startOffsetSpecified = playStartArgs.offset != TIME_UNSET;
        if (startOffsetSpecified) {
            long startAbsolute = playStartArgs.offset == 0
                    ? 1 // we need greater but close value
                    : (playStartArgs.offset < 0 ? clock.now() + playStartArgs.offset : playStartArgs.offset);

            // Counted so that positions are masked until this seek completes.
            pendingSeekCount++;
            maskingPositionMs = startAbsolute;
            // With an end time set, the masking target is endTime plus the start; for example,
            // start 1000 and endTime 5000 give 6000, while the seek itself still goes to 1000.
            if (playStartArgs.endTime != TIME_UNSET) {
                maskingPositionMs = playStartArgs.endTime + startAbsolute;
            }

            Log.d(TAG, "remember in prepare maskingAbsolutePositionMs as " + TimeUtils.formatMillisWithDate(maskingPositionMs));
            // The seek comes before setMediaSource, whose second argument is false here, so the
            // player keeps this position instead of resetting to the default one.
            exoPlayer.seekTo(0, startAbsolute);
        }

        // The onTimelineChanged timeline callback calls loadErrorPolicy without a null check. It must therefore be
        // assigned before the media source is given to the player.
        loadErrorPolicy = new LiveLoadErrorPolicy();
        final MediaSource mediaSource = mediaSourceBuilder.createMediaSource(playStartArgs, detectedContentType, clock, null, loadErrorPolicy, sourceListener);
        // A further count for the new media source; positions stay masked until events bring the
        // count back to zero or a state change clears it.
        pendingSeekCount++;
        exoPlayer.setMediaSource(mediaSource, !startOffsetSpecified);
        // Makes setPlayWhenReady's reposition check wait for this preparation's first STATE_READY.
        readyNotified = false;
        if (loopEnabled) {
            exoPlayer.setRepeatMode(com.google.android.exoplayer2.Player.REPEAT_MODE_ALL);
        }
        exoPlayer.prepare();
        // Volume is applied after prepare, using the stored value or 0 when muted.
        exoPlayer.setVolume(muted ? 0.0f : volume);
    }

    /**
     * Rebuilds both region arrays from cueTracker and notifies listeners only when the absolute
     * regions changed.
     */
    private void updateAdRegions(final int reason) {

        // A clone is needed because toArray below may write into the same array object, which
        // would make the old and new values identical.
        Player.AdRegion[] old = adRegions.clone();

        // With no timeline or no cues, both arrays become EMPTY_REGIONS.
        if (currentTimeline != null && cueTracker.getCueCount() != 0) {
            final int nCues = cueTracker.getCueCount();
            final List<Player.AdRegion> l = new ArrayList<>(nCues);
            final List<Player.AdRegion> abs = new ArrayList<>(nCues);

            // lastRel is the relative start of the last region kept, so cues at that same start
            // are skipped; nextAvailableRel is where the last kept region ended.
            long lastRel = Long.MIN_VALUE;
            long nextAvailableRel = Long.MIN_VALUE;
            for (int i = 0; i < nCues; i++) {
                final CueTracker.Cue ci = cueTracker.getCue(i);
                final long start = timelineHelper.getPositionMs(currentTimeline, ci.windowIndex, ci.startTimeMs);
                long offset = timelineHelper.getAbsolutePositionMs(currentTimeline, ci.windowIndex, ci.startTimeMs);
                long duration = ci.durationMs;

                if (lastRel != start) {
                    // Shift a region that overlaps the previous one
                    if (start < nextAvailableRel) {
                        long overlap = nextAvailableRel - start;
                        // Example: the previous region ends at 10000 and a cue starts at 8000 with
                        // duration 5000. It becomes a region at 10000 lasting 3000. A cue with an
                        // overlap larger than its duration is dropped, but one with unknown
                        // duration is kept.
                        if (duration != TIME_UNSET) {
                            if ((duration -= overlap) < 0) continue;
                        }
                        // The absolute start moves by the same overlap, so both arrays describe
                        // the same shifted region.
                        offset += overlap;
                    } else {
                        nextAvailableRel = start;
                    }
                    l.add(new Player.AdRegion(nextAvailableRel, duration));
                    abs.add(new Player.AdRegion(offset, duration));
                    lastRel = nextAvailableRel;
                    // An unknown duration adds nothing, so the next region may start right where
                    // this one starts.
                    nextAvailableRel += duration != TIME_UNSET ? duration : 0;
                }
            }

            int n = l.size();
            // toArray fills the existing array when its length already equals n, and a new array
            // of length n is allocated otherwise.
            publishedAdRegions = l.toArray(publishedAdRegions.length != n ? new Player.AdRegion[n] : publishedAdRegions);
            adRegions = abs.toArray(adRegions.length != n ? new Player.AdRegion[n] : adRegions);
        } else {
            publishedAdRegions = adRegions = EMPTY_REGIONS;
        }

        // Only the absolute regions are compared, so a change in relative positions alone sends
        // nothing.
        if (!Arrays.equals(old, adRegions)) {
            final long position = getCurrentPosition();
            final AnalyticsListener.EventTime t = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(),
                    position, position, toAbsolutePosition(position),
                    exoPlayer != null ? exoPlayer.getTotalBufferedDuration() : 0L);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAdRegionsChanged(t, publishedAdRegions, adRegions);
            }
            for (Player.EventListener l : playerListeners) {
                l.onAdRegionsChanged();
            }
        }
    }

    /**
     * Listeners are removed after release. mediaSourceBuilder is released even when there is no player.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer.removeAnalyticsListener(eventForwarder);
            exoPlayer.removeListener(eventForwarder);
            exoPlayer = null;
        }
        // Runs whether or not a player existed, so the builder is always reset before the next
        // media source is built.
        mediaSourceBuilder.reset();
    }

    /**
     * Leaves both arrays empty and cueTracker at CueTracker.EMPTY, the state kept until
     * onContentTypeKnown installs a DashCueTracker.
     */
    private void resetAdState() {
        adRegions = publishedAdRegions = EMPTY_REGIONS;
        cueTracker = CueTracker.EMPTY;
    }

    /**
     * Stored even without a player so onContentTypeKnown can apply it later; while muted the
     * player stays at 0 and only the stored value changes.
     */
    void setVolume(final float value) {
        volume = value;
        if (exoPlayer != null) {
            exoPlayer.setVolume(muted ? 0.0f : volume);
        }
    }

    /**
     * Does nothing without a player. The argument only controls the extra seekTo(0L) call.
     */
    void stop(boolean resetPosition) {
        if (exoPlayer == null) {
            return;
        }
        // readyNotified is cleared so setPlayWhenReady does not reposition until the player
        // reaches STATE_READY again.
        exoPlayer.stop();
        this.readyNotified = false;
        if (resetPosition) {
            exoPlayer.seekTo(0L);
        }
    }

    void addAnalyticsListener(final AnalyticsListener eventListener) {
        analyticsListeners.add(eventListener);
    }

    void addPlayerListener(final Player.EventListener eventListener) {
        playerListeners.add(eventListener);
    }

    void addTextListener(final Player.CueListener listener) {
        textListeners.add(listener);
    }

    /**
     * Returns the internal array, not a copy; a later updateAdRegions may overwrite its elements
     * in place when the cue count is unchanged.
     */
    Player.AdRegion[] getAdRegions() {
        return adRegions;
    }

    Format getVideoFormat() {
        return videoFormat;
    }

    /**
     * Uses the same masking rule as getCurrentPosition; both return getMaskingPosition() while a
     * seek is pending.
     */
    long getBufferedPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        final Timeline timeline = exoPlayer.getCurrentTimeline();
        if (isMaskingPosition()) {
            return getMaskingPosition();
        } else {
            return timelineHelper.getPositionMs(timeline, exoPlayer.getCurrentWindowIndex(), exoPlayer.getBufferedPosition());
        }
    }

    int getContentType() {
        return contentType;
    }

    /**
     * Returns a position from timelineHelper in the current window, or the masked seek target
     * while masking; TIME_UNSET without a player.
     */
    long getCurrentPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        final Timeline timeline = exoPlayer.getCurrentTimeline();
        if (isMaskingPosition()) {
            long maskingPosition = getMaskingPosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking position " + maskingPosition + " (absolute " + TimeUtils.formatMillisWithDate(maskingPositionMs) + ")");
            }
            return maskingPosition;
        } else {
            final int windowIndex = exoPlayer.getCurrentWindowIndex();
            final long position = exoPlayer.getCurrentPosition();
            final long offset = timelineHelper.getPositionMs(timeline, windowIndex, position);

            if (debugLogging) {
                long offsetAbs = timelineHelper.getAbsolutePositionMs(timeline, windowIndex, position);

                // An empty timeline has no window to read, so 0 is logged as the window start.
                long windowStart = timeline.isEmpty() ? 0 : timeline.getWindow(windowIndex, window).windowStartTimeMs;
                long livelag = getLiveOffset();
                Log.i(TAG, "Report " + offset + " (absolute " + TimeUtils.formatMillisWithDate(offsetAbs) + ")" +
                        " for position " + position + " in window " + windowIndex + " starting on " +
                        ((windowStart == TIME_UNSET) ? "(unset)" : TimeUtils.formatMillisWithDate(windowStart)) +
                        " buffered " + exoPlayer.getTotalBufferedDuration() + " livelag " + ((livelag == TIME_UNSET) ? "(unset)" : livelag));
            }

            return offset;
        }
    }

    long getDuration() {
        return exoPlayer == null ? TIME_UNSET : timelineHelper.getTotalDurationMs(exoPlayer.getCurrentTimeline());
    }

    /**
     * TIME_UNSET without a player or for a timeline that is not live. A live stream without an
     * estimate yet reports a fixed -30000.
     */
    long getLiveOffset() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        } else if (!TimeUtils.isLiveTimeline(exoPlayer.getCurrentTimeline(), window)) {
            return TIME_UNSET;
        } else if (liveOffsetMs == TIME_UNSET) {
            return -30000;
        } else {
            return liveOffsetMs;
        }
    }

    boolean isMuted() {
        return muted;
    }

    /**
     * Before a player exists this reports the value the caller requested.
     */
    boolean getPlayWhenReady() {
        return exoPlayer == null ? playWhenReadyRequested : exoPlayer.getPlayWhenReady();
    }

    int getPlaybackState() {
        return exoPlayer != null ? exoPlayer.getPlaybackState() : com.google.android.exoplayer2.Player.STATE_IDLE;
    }

    /**
     * EMPTY_STATE_VALUE is -2 without a player; the track helper is asked only once a player
     * exists.
     */
    int getDefaultTrackIndex(int rendererType) {
        return exoPlayer == null ? EMPTY_STATE_VALUE : trackSelectorAdapter.getDefaultTrackIndex(rendererType);
    }

    int getSelectedTrackIndex(int rendererType, boolean overridden) {
        return exoPlayer == null ? EMPTY_STATE_VALUE : trackSelectorAdapter.getSelectedTrackIndex(rendererType, overridden);
    }

    /**
     * Refills and returns the shared streamStatistics object. Fields are overwritten rather than
     * cleared first, so sourceType keeps its earlier value for content types other than 0, 2 and
     * 4.
     */
    StreamStatistics getStreamStatistics() {
        boolean isLive = false;
        if (playStartArgs == null) {
            streamStatistics.sourceType = SOURCE_TYPE_NONE;
        } else {
            // Counted as live only for a live timeline that is not pause-live and has no negative
            // start offset.
            if (currentTimeline != null && TimeUtils.isLiveTimeline(currentTimeline, window)) {
                if (!playStartArgs.pauseLive) {
                    if (playStartArgs.offset == TIME_UNSET || playStartArgs.offset >= 0) {
                        isLive = true;
                    }
                }
            }
            switch (contentType) {
                case 0:
                    streamStatistics.sourceType = isLive ? 6 : 5;
                    break;
                case 2:
                    streamStatistics.sourceType = isLive ? 3 : 2;
                    break;
                case 4:
                    streamStatistics.sourceType = playStartArgs.url != null && playStartArgs.url.startsWith("file://") ? 4 : 1;
                    break;
            }
        }

        if (videoFormat != null) {
            streamStatistics.videoBitrate = streamStatistics.playingBitrate = videoFormat.bitrate;
            // Frame rate is stored in thousandths: 29.97 fps gives 29970, and Format.NO_VALUE
            // gives 0.
            streamStatistics.videoStreamFrameRate = videoFormat.frameRate != Format.NO_VALUE ? (int) (videoFormat.frameRate * 1000.0f) : 0;
            streamStatistics.videoWidth = videoFormat.width;
            streamStatistics.videoHeight = videoFormat.height;
        } else {
            streamStatistics.playingBitrate = -1;
            streamStatistics.videoBitrate = 0;
            streamStatistics.videoStreamFrameRate = 0;
            streamStatistics.videoWidth = 0;
            streamStatistics.videoHeight = 0;
        }
        if (audioFormat != null) {
            streamStatistics.audioBitrate = audioFormat.bitrate;
        } else {
            streamStatistics.audioBitrate = 0;
        }
        // Downloading bitrate prefers the last downstream video or default format, then the
        // playing video bitrate, and is -1 when neither is known.
        if (downloadFormat != null) {
            streamStatistics.downloadingBitrate = downloadFormat.bitrate;
        } else if (videoFormat != null) {
            streamStatistics.downloadingBitrate = videoFormat.bitrate;
        } else {
            streamStatistics.downloadingBitrate = -1;
        }
        // The track list for renderer type 1 supplies the available bitrates.
        final int trackCount = getTrackCount(1);
        if (trackCount > 1) {
            // The value from getDefaultTrackIndex(1) is matched against each group's track indices.
            // The first group containing it supplies the bitrate list.
            final int defaultTrackIndex = getDefaultTrackIndex(1);
            for (int i = 0; i < trackCount; i++) {
                final Player.TrackInfo groupInfo = getTrackInfo(1, i);
                if (groupInfo.groupTrackIndices != null) {
                    boolean exist = false;
                    for (int j = 0; j < groupInfo.groupTrackIndices.length; j++) {
                        if (groupInfo.groupTrackIndices[j] == defaultTrackIndex) {
                            exist = true;
                            break;
                        }
                    }
                    // Takes the bitrates of the first group that contains the default index and
                    // sorts them ascending; a track without a format leaves 0 in its slot.
                    if (exist) {
                        streamStatistics.availableBitrates = new int[groupInfo.groupTrackIndices.length];
                        for (int j = 0; j < streamStatistics.availableBitrates.length; j++) {
                            final Player.TrackInfo trackInfo = getTrackInfo(1, groupInfo.groupTrackIndices[j]);
                            if (trackInfo.format != null) {
                                streamStatistics.availableBitrates[j] = trackInfo.format.bitrate;
                            }
                        }
                        Arrays.sort(streamStatistics.availableBitrates);
                        break;
                    }
                }
            }
        } else if (trackCount == 1) {
            streamStatistics.availableBitrates = new int[1];
            // With exactly one track, that track's format bitrate is the only entry.
            streamStatistics.availableBitrates[0] = getTrackInfo(1, 0).format.bitrate;
        } else {
            streamStatistics.availableBitrates = null;
        }

        // Milliseconds to seconds: buffered 12500 and current 10000 give 2.5; during masking both
        // are the same value, so the result is 0.
        streamStatistics.bufferDuration = (double) (getBufferedPosition() - getCurrentPosition()) / C.MILLIS_PER_SECOND;
        streamStatistics.inputBitrate = bandwidthMeter != null ? (int) bandwidthMeter.getBitrateEstimate() : 0;
        if (videoDecoderCounters != null) {
            streamStatistics.videoPicturesDisplayedCount = videoDecoderCounters.renderedOutputBufferCount;
            streamStatistics.videoPicturesDroppedCount = videoDecoderCounters.droppedBufferCount;
        } else {
            streamStatistics.videoPicturesDisplayedCount = 0;
            streamStatistics.videoPicturesDroppedCount = 0;
        }
        // Counters are zeroed first, so sources that are not a LiveOffsetMediaSource, or that lack
        // the counter objects, report 0.
        streamStatistics.sourceVideoContinuityCounterCount = 0;
        streamStatistics.sourceAudioContinuityCounterCount = 0;
        streamStatistics.sourceOverrunCount = 0;
        final MediaSource ms = mediaSourceBuilder.getMediaSource();
        if (ms instanceof LiveOffsetMediaSource) {
            LiveOffsetMediaSource m = (LiveOffsetMediaSource) ms;
            if (m.getContinuityCounters() != null) {
                streamStatistics.sourceVideoContinuityCounterCount = m.getContinuityCounters().video;
                streamStatistics.sourceAudioContinuityCounterCount = m.getContinuityCounters().audio;
            }
            if (m.getOverrunCounter() != null) {
                streamStatistics.sourceOverrunCount = m.getOverrunCounter().droppedPackets;
            }
        }
        return streamStatistics;
    }

    int getTrackCount(int rendererType) {
        return exoPlayer == null ? 0 : trackSelectorAdapter.getTrackCount(rendererType);
    }

    /**
     * Returns null without a player, so callers must handle that.
     */
    Player.TrackInfo getTrackInfo(int rendererType, int index) {
        return exoPlayer == null ? null : trackSelectorAdapter.getTrackInfo(rendererType, index);
    }

    Format getAudioFormat() {
        return audioFormat;
    }

    float getVolume() {
        return volume;
    }

    /**
     * Tears down any earlier playback before starting the new one; the order matters because
     * createPlayer asserts that no player exists.
     */
    void setDataSource(final Player.MediaItem mediaItem) {
        releasePlayer();
        trackSelectorAdapter.release();
        resetAdState();
        videoFormat = null;
        // With the player released, this reports playWhenReadyRequested and STATE_IDLE to
        // listeners if those differ from what was last sent.
        updatePlayerState();
        // Volume is reset to 1.0 for each new item, while the muted flag carries over.
        volume = 1.0f;
        contentType = -1;
        playStartArgs = mediaItem;
        startPlayback();
    }

    /**
     * Unlike setDataSource it also forgets the video outputs and starts nothing; playStartArgs
     * stays set, so getStreamStatistics still reports a source type afterwards.
     */
    void reset() {
        releasePlayer();
        trackSelectorAdapter.release();
        resetAdState();
        videoSurface = null;
        surfaceHolder = null;
        textureView = null;
    }

    void removeAnalyticsListener(final AnalyticsListener eventListener) {
        analyticsListeners.remove(eventListener);
    }

    /**
     * The input is a position in the same relative terms as getCurrentPosition. Values above the
     * live offset are lowered to it: with a live offset of -5000, a request of -1000 seeks to
     * -5000.
     */
    void seekTo(long relativeToLivePosition) {

        if (exoPlayer == null) {
            return;
        }

        long liveOffset = getLiveOffset();
        if (liveOffset != TIME_UNSET && relativeToLivePosition > liveOffset) {
            // target offset is higher than actual
            relativeToLivePosition = liveOffset;
        }

        final Timeline timeline = exoPlayer.getCurrentTimeline();
        // Resolved to a window index and a position inside that window of the current timeline.
        final Pair<Integer, Long> winPos = timelineHelper.resolvePeriodPosition(timeline, relativeToLivePosition);
        if (debugLogging) {
            Log.i(TAG, "Request position " + winPos.second + " in window " + winPos.first + ", rel=" + relativeToLivePosition + ", abs=" + TimeUtils.formatMillisWithDate(relativeToLivePosition + clock.now()));
        }
        // The first seek on an idle count adds 2, since one seek discontinuity and one
        // rendered first frame each take one off. A seek made while another is still pending adds
        // only 1. While the count stays above zero, positions are reported from maskingPositionMs.
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        // Stored as an absolute time so that getMaskingPosition can convert it back against
        // whatever timeline is current while the seek is pending.
        maskingPositionMs = timelineHelper.getAbsolutePositionMs(timeline, winPos.first, winPos.second);
        exoPlayer.seekTo(winPos.first, winPos.second);
    }

    void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    void setMuted(boolean value) {
        this.muted = value;
        if (exoPlayer != null) {
            exoPlayer.setVolume(muted ? 0.0f : volume);
        }
    }

    /**
     * When resuming after this preparation has been ready, a reported position that now resolves
     * to a different window or to TIME_UNSET triggers a counted seek there before the flag is
     * applied.
     */
    void setPlayWhenReady(boolean newPlayWhenReady) {
        this.playWhenReadyRequested = newPlayWhenReady;
        if (exoPlayer != null) {
            if (readyNotified && newPlayWhenReady && !exoPlayer.getPlayWhenReady()) {
                final Timeline timeline = exoPlayer.getCurrentTimeline();
                if (!timeline.isEmpty()) {
                    final Pair<Integer, Long> winPos = timelineHelper.resolvePeriodPosition(timeline, getCurrentPosition());
                    if (winPos.first != exoPlayer.getCurrentWindowIndex() || winPos.second == TIME_UNSET) {
                        // Only 1 is added here, whereas seekTo adds 2 when no other seek is
                        // pending.
                        pendingSeekCount++;
                        maskingPositionMs = timelineHelper.getAbsolutePositionMs(timeline, winPos.first, winPos.second);
                        Log.i(TAG, "We're behind our timeline's window on resuming. Need to reposition to window " + winPos.first + " and position " + winPos.second + " ms. Set masking absolute position to " + TimeUtils.formatMillisWithDate(maskingPositionMs));

                        exoPlayer.seekTo(winPos.first, winPos.second);
                    }
                }
            }
            // Once a player exists the flag is always passed on, whether or not a reposition
            // happened.
            exoPlayer.setPlayWhenReady(newPlayWhenReady);
        }
    }

    /**
     * Passed on even without a player; onTracksChanged later calls applyPendingSelections on the
     * same helper.
     */
    void selectTrack(int rendererType, int trackIndex) {
        trackSelectorAdapter.selectTrack(rendererType, trackIndex, debugLogging);
    }

    /**
     * Replaces any remembered holder or texture view, so onContentTypeKnown attaches this surface
     * to a player created later.
     */
    void setVideoSurface(Surface surface) {
        this.videoSurface = surface;
        surfaceHolder = null;
        textureView = null;
        if (exoPlayer != null) {
            exoPlayer.setVideoSurface(surface);
        }
    }

    /**
     * Listener for events.
     */
    private final class PlayerEventForwarder implements com.google.android.exoplayer2.Player.Listener, com.google.android.exoplayer2.analytics.AnalyticsListener, BandwidthMeter.EventListener {

        /**
         * This class's own scratch window, separate from the outer field, used for the live check
         * and debug log in onTimelineChanged.
         */
        private final Timeline.Window window = new Timeline.Window();

        /**
         * Converts a library EventTime into this class's EventTime. Positions are mapped with
         * timelineHelper against the event's own timeline, and the absolute position is derived
         * from the current position using the player's current timeline.
         */
        private AnalyticsListener.EventTime buildEventTime(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime ref) {

            // Falls back to the event's window index when there is no player or when the player's
            // current index lies beyond the event timeline's window count.
            final int currentWindowIndex = exoPlayer == null || exoPlayer.getCurrentWindowIndex() >= ref.timeline.getWindowCount() ? ref.windowIndex : exoPlayer.getCurrentWindowIndex();
            final long eventPositionMs = timelineHelper.getPositionMs(ref.timeline, ref.windowIndex, ref.eventPlaybackPositionMs);
            final long currentPositionMs = timelineHelper.getPositionMs(ref.timeline, currentWindowIndex, ref.currentPlaybackPositionMs);
            return new AnalyticsListener.EventTime(ref.realtimeMs, eventPositionMs, currentPositionMs,
                    toAbsolutePosition(currentPositionMs), ref.totalBufferedDurationMs);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The seek count is adjusted before listeners hear the new state, so a listener
            // calling getCurrentPosition sees the final masking decision.
            switch (playbackState) {
                case com.google.android.exoplayer2.Player.STATE_IDLE:
                    // Dropping to STATE_IDLE discards every pending seek, so masking stops.
                    pendingSeekCount = 0;
                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:
                    readyNotified = true;
                    if (videoFormat == null) {
                        // avoid counting seek on audio only stream
                        pendingSeekCount = 0;
                    }
                    break;
            }
            // Listeners receive playWhenReadyRequested rather than the player's own flag, paired
            // with the new state.
            setPlayerState(playWhenReadyRequested, playbackState);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Release timeouts are logged here and not forwarded; the analytics path drops them
            // without logging.
            if (isReleaseTimeoutError(error, false)) {
                return;
            }
            final ExoPlaybackException translatedError = translateError(error);
            for (Player.EventListener l : playerListeners) {
                l.onPlayerError(translatedError);
            }
        }

        @Override
        public void onPositionDiscontinuity(com.google.android.exoplayer2.Player.PositionInfo oldPosition, com.google.android.exoplayer2.Player.PositionInfo newPosition, int reason) {
            if (reason == com.google.android.exoplayer2.Player.DISCONTINUITY_REASON_SEEK) {
                // Only seek discontinuities retire a pending seek. Other reasons leave
                // the count alone.
                pendingSeekCount--;
            }
            for (Player.EventListener l : playerListeners) {
                l.onPositionDiscontinuity(reason);
            }
        }

        @Override
        @Deprecated
        public void onPositionDiscontinuity(int reason) {
            // Delegates to the interface default; the PositionInfo overload above does this
            // class's work.
            com.google.android.exoplayer2.Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
        }

        @Override
        public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {
            // Only the four VideoSize fields are passed on, in the listener's parameter order.
            for (Player.EventListener l : playerListeners) {
                l.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onRenderedFirstFrame() {
            // Guarded so that a first frame arriving with no pending seek cannot push the count
            // below zero.
            if (pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.EventListener l : playerListeners) {
                l.onRenderedFirstFrame();
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {

        }

        @Override
        public void onEvents(com.google.android.exoplayer2.Player player, com.google.android.exoplayer2.Player.Events events) {

        }

        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
            // Text cues go only to textListeners, unchanged.
            for (Player.CueListener l : textListeners) {
                l.onCues(cues);
            }
        }

        @Override
        public void onBandwidthSample(int elapsedMs, long bytesTransferred, long bitrateEstimate) {

        }

        @Override
        public void onMediaItemTransition(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, MediaItem mediaItem, int reason) {
            // Analytics forwarding methods return early when no analytics listener is registered,
            // which skips building an EventTime nobody would receive.
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onMediaItemTransition(t, reason);
            }
        }

        /**
         * currentTimeline must be set before cueTracker.update, because its callback runs
         * updateAdRegions, which reads currentTimeline.
         */
        @Override
        public void onTimelineChanged(Timeline newTimeline, int reason) {
            // Must be set before updateLiveOffset and cueTracker.update below, since both read
            // currentTimeline.
            currentTimeline = newTimeline;
            // Runs before the live flag is pushed to loadErrorPolicy and before listeners hear of the
            // change.
            updateLiveOffset();
            loadErrorPolicy.setLive(TimeUtils.isLiveTimeline(newTimeline, window));

            for (Player.EventListener l : playerListeners) {
                l.onTimelineChanged(reason);
            }

            // Without a player no manifest is available and null is passed to the tracker.
            Object manifest = exoPlayer != null ? exoPlayer.getCurrentManifest() : null;
            cueTracker.update(newTimeline, manifest);
            if (debugLogging) {
                // Debug log of every period and window in the new timeline.
                final Timeline.Period period = new Timeline.Period();
                Log.v(TAG, "timeline { periods {");
                for (int i = 0; i < newTimeline.getPeriodCount(); i++) {
                    newTimeline.getPeriod(i, period, true);
                    Log.v(TAG, "\t[" + period.uid + "] id: " + period.id +
                            ", pos: " + period.getPositionInWindowMs() + ", dur: " + period.getDurationMs());
                }
                Log.v(TAG, "}");
                Log.v(TAG, "windows {");
                for (int i = 0; i < newTimeline.getWindowCount(); i++) {
                    newTimeline.getWindow(i, window);
                    Log.v(TAG, "\t[" + i + "] pos: " + TimeUtils.formatMillisWithDate(window.windowStartTimeMs) +
                            ", dur: " + window.getDurationMs() + ", def: " + window.getDefaultPositionMs() +
                            ", dyn: " + window.isDynamic + ", live: " + window.isLive());
                }
                Log.v(TAG, "} }");
            }
        }

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

            // Track selections are refreshed next from the player's current selections, before
            // anything is forwarded.
            if (debugLogging) Log.i(TAG, "onTracksChanged (analytics)");

            // Update the track selections.
            trackSelectorAdapter.updateTracks(exoPlayer.getCurrentTrackSelections());

            // Track selections are updated before this check, so they stay current even with no
            // analytics listeners.
            if (analyticsListeners.isEmpty()) {
                return;
            }

            final AnalyticsListener.EventTime t = buildEventTime(eventTime);

            // Built once and shared by all analytics listeners for this event.
            final Player.TrackInfo[][] tracksInfo = getTrackGroups();
            final int[] selectedTrackIndices = getSelectedTrackIndices(false);
            final int[] overrideTrackIndices = getSelectedTrackIndices(true);
            final int[] defaultTrackIndices = getDefaultTrackIndices();

            for (AnalyticsListener listener : analyticsListeners) {
                listener.onTracksChanged(t, tracksInfo, selectedTrackIndices, overrideTrackIndices, defaultTrackIndices);
            }
        }

        @Override
        public void onPositionDiscontinuity(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, com.google.android.exoplayer2.Player.PositionInfo oldPosition, com.google.android.exoplayer2.Player.PositionInfo newPosition, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }

            final AnalyticsListener.EventTime t = buildEventTime(eventTime);

            // A position whose window index lies outside the event timeline becomes TIME_UNSET
            // instead of being converted.
            final long oldPositionMs = oldPosition.windowIndex < eventTime.timeline.getWindowCount() ? timelineHelper.getPositionMs(eventTime.timeline, oldPosition.windowIndex, oldPosition.positionMs) : TIME_UNSET;
            final long newPositionMs = newPosition.windowIndex < eventTime.timeline.getWindowCount() ? timelineHelper.getPositionMs(eventTime.timeline, newPosition.windowIndex, newPosition.positionMs) : TIME_UNSET;

            for (AnalyticsListener listener : analyticsListeners) {
                listener.onBandwidthSample(t, oldPositionMs, newPositionMs, reason);
            }
        }

        @Override
        @Deprecated
        public void onDecoderInitialized(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onDecoderInitialized(eventTime, trackType, decoderName, initializationDurationMs);
        }

        @Override
        @Deprecated
        public void onAudioDecoderInitialized(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onAudioDecoderInitialized(eventTime, decoderName, initializationDurationMs);
        }

        @Override
        public void onDrmSessionReleased(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmKeysLoaded(t);
            }
        }

        @Override
        public void onDrmKeysRemoved(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmKeysRestored(t);
            }
        }

        @Override
        public void onAudioSinkError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Exception error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmSessionError(t, error);
            }
        }

        @Override
        public void onTimelineChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onPositionDiscontinuity(t, reason);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean playWhenReady, int reason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onPlayerStateChanged(t, playWhenReady, reason);
            }
        }

        @Override
        public void onVolumeChanged(float audioVolume) {
            com.google.android.exoplayer2.Player.Listener.super.onVolumeChanged(audioVolume);
        }

        @Override
        @Deprecated
        public void onDecoderInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int trackType, Format format) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onDecoderInputFormatChanged(eventTime, trackType, format);
        }

        @Override
        public void onIsPlayingChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean isPlaying) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onIsPlayingChanged(t, isPlaying);
            }
        }

        @Override
        public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) {
            for (Player.MetadataListener l : metadataListeners) {
                l.onMetadata(metadata);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            // Listeners receive the new tracks before pending selections are applied.
            if (debugLogging) Log.i(TAG, "onTracksChanged (player)");

            // Get the current tracks information.
            final Player.TrackInfo[][] trackInfos = getTrackGroups();
            final int[] selectedTrackIndices = getSelectedTrackIndices(false);
            for (Player.EventListener l : playerListeners) {
                l.onTracksChanged(trackInfos, selectedTrackIndices);
            }

            // Selections stored by selectTrack are applied only after listeners have seen the new
            // track groups.
            trackSelectorAdapter.applyPendingSelections(debugLogging);
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
            com.google.android.exoplayer2.Player.Listener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            com.google.android.exoplayer2.Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @Override
        public void onAudioInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Format format, com.google.android.exoplayer2.decoder.DecoderReuseEvaluation decoderReuseEvaluation) {
            // Recorded before the listener check, so getStreamStatistics stays current even with
            // no analytics listeners.
            audioFormat = format;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioInputFormatChanged(t, format, decoderReuseEvaluation);
            }
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);
        }

        @Override
        public void onAudioUnderrun(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioUnderrun(t, bufferSize, bufferSizeMs, elapsedMs);
            }
        }

        @Override
        @Deprecated
        public void onDrmSessionAcquired(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onDrmSessionAcquired(eventTime);
        }

        @Override
        public void onDrmKeysRestored(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioEnabled(t);
            }
        }

        @Override
        public void onDrmKeysLoaded(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmKeysRemoved(t);
            }
        }

        @Override
        @Deprecated
        public void onDecoderDisabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onDecoderDisabled(eventTime, trackType, decoderCounters);
        }

        @Override
        @Deprecated
        public void onDecoderEnabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int trackType, DecoderCounters decoderCounters) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onDecoderEnabled(eventTime, trackType, decoderCounters);
        }

        @Override
        public void onVideoCodecError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Exception videoCodecError) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioCodecError(t, videoCodecError);
            }
        }

        @Override
        public void onAudioDecoderInitialized(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioDecoderInitialized(t, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void onAudioDisabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
            // Both audio fields are cleared while the renderer is disabled; getStreamStatistics
            // then reports an audio bitrate of 0.
            audioDecoderCounters = null;
            audioFormat = null;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoDecoderCounters(t, counters);
            }
        }

        @Override
        public void onAudioEnabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
            // Stored by reference before the listener check, so the field tracks the renderer's
            // live counts.
            audioDecoderCounters = counters;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioDecoderEnabled(t, counters);
            }
        }

        @Override
        @Deprecated
        public void onSeekProcessed(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onSeekProcessed(eventTime);
        }

        @Override
        public void onDrmSessionManagerError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Exception error) {
            // Player listeners are told even when no analytics listener is registered.
            for (Player.EventListener l : playerListeners) {
                l.onDrmSessionManagerError(error);
            }
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoCodecError(t, error);
            }
        }

        @Override
        public void onDroppedVideoFrames(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDroppedVideoFrames(t, droppedFrames, elapsedMs);
            }
        }

        @Override
        public void onVideoDecoderInitialized(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoDecoderInitialized(t, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        @Deprecated
        public void onVideoInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Format format) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onVideoInputFormatChanged(eventTime, format);
        }

        @Override
        public void onVideoDisabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
            // Clearing videoFormat makes getStreamStatistics report playingBitrate -1, and the
            // next STATE_READY then clears pendingSeekCount.
            videoDecoderCounters = null;
            videoFormat = null;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoDecoderDisabled(t, counters);
            }
        }

        @Override
        @Deprecated
        public void onVideoSizeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onVideoSizeChanged(eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        @Override
        public void onLoadCompleted(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadCanceled(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onLoadCanceled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadCompleted(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onLoadError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadError(t, loadEventInfo, mediaLoadData, error, wasCanceled);
            }
        }

        @Override
        public void onLoadStarted(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadStarted(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void onVideoSizeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, com.google.android.exoplayer2.video.VideoSize videoSize) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoSizeChanged(t, videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onBandwidthEstimate(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmSessionReleased(t, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            }
        }

        @Override
        public void onVideoFrameProcessingOffset(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoFrameProcessingOffset(t, totalProcessingOffsetUs, frameCount);
            }
        }

        @Override
        public void onVolumeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, float audioVolume) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVolumeChanged(t, audioVolume);
            }
        }

        @Override
        public void onDownstreamFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            if (mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT ||
                    mediaLoadData.trackType == C.TRACK_TYPE_VIDEO) {
                // Only load data with MediaLoadData.trackType of TRACK_TYPE_DEFAULT or TRACK_TYPE_VIDEO updates downloadFormat. Other values leave it
                // unchanged.
                downloadFormat = mediaLoadData.trackFormat;
            }
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onUpstreamDiscarded(t, mediaLoadData);
            }
        }

        @Override
        public void onUpstreamDiscarded(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, MediaLoadData mediaLoadData) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDownstreamFormatChanged(t, mediaLoadData);
            }
        }

        @Override
        @Deprecated
        public void onLoadingChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean isLoading) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onLoadingChanged(eventTime, isLoading);
        }

        @Override
        public void onSkipSilenceEnabledChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean skipSilenceEnabled) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onSkipSilenceEnabledChanged(eventTime, skipSilenceEnabled);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            com.google.android.exoplayer2.Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onMediaMetadataChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, MediaMetadata mediaMetadata) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onMediaMetadataChanged(eventTime, mediaMetadata);
        }

        @Override
        public void onRenderedFirstFrame(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onSourceInfoRefreshed(t, output, renderTimeMs);
            }
        }

        @Override
        public void onMetadata(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, com.google.android.exoplayer2.metadata.Metadata metadata) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onMetadata(t, metadata);
            }
        }

        @Override
        public void onVideoEnabled(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
            // Kept by reference, so getStreamStatistics reads the renderer's current displayed and
            // dropped counts each time it is called.
            videoDecoderCounters = counters;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioDecoderCounters(t, counters);
            }
        }

        @Override
        public void onEvents(com.google.android.exoplayer2.Player player, com.google.android.exoplayer2.analytics.AnalyticsListener.Events events) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onEvents(player, events);
        }

        @Override
        public void onVideoInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Format format, com.google.android.exoplayer2.decoder.DecoderReuseEvaluation decoderReuseEvaluation) {
            // A non-null videoFormat keeps seeks counted at STATE_READY and supplies the video
            // statistics.
            videoFormat = format;
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoInputFormatChanged(t, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onStaticMetadataChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, List<com.google.android.exoplayer2.metadata.Metadata> metadataList) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onCues(t, metadataList);
            }
        }

        @Override
        public void onAudioDecoderReleased(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoDecoderReleased(t, decoderName);
            }
        }

        @Override
        public void onVideoDecoderReleased(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioDecoderReleased(t, decoderName);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            // Loading changes go to player listeners whether or not analytics listeners exist.
            for (Player.EventListener l : playerListeners) {
                l.onLoadingChanged(isLoading);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The state is read from the player; the argument is only the change reason.
            setPlayerState(playWhenReady, getPlaybackState());
        }

        @Override
        public void onAudioCodecError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Exception audioCodecError) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioSinkError(t, audioCodecError);
            }
        }

        @Override
        public void onRepeatModeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int repeatMode) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onRepeatModeChanged(eventTime, repeatMode);
        }

        @Override
        @Deprecated
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            com.google.android.exoplayer2.Player.Listener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onAudioPositionAdvancing(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onSeekStarted(t, playoutStartSystemTimeMs);
            }
        }

        @Override
        public void onPlaybackStateChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int state) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onTimelineChanged(t, state);
            }
        }

        @Override
        public void onPlayerReleased(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onSeekProcessed(t);
            }
        }

        @Override
        @Deprecated
        public void onSeekProcessed() {
            com.google.android.exoplayer2.Player.Listener.super.onSeekProcessed();
        }

        @Override
        @Deprecated
        public void onPositionDiscontinuity(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int reason) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onPositionDiscontinuity(eventTime, reason);
        }

        @Override
        public void onDeviceInfoChanged(com.google.android.exoplayer2.device.DeviceInfo deviceInfo) {
            com.google.android.exoplayer2.Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @Override
        public void onAvailableCommandsChanged(com.google.android.exoplayer2.Player.Commands availableCommands) {
            com.google.android.exoplayer2.Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onStaticMetadataChanged(List<com.google.android.exoplayer2.metadata.Metadata> metadataList) {

        }

        @Override
        public void onSeekStarted(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onVideoDisabled(t);
            }
        }

        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, PlaybackParameters playbackParameters) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onPlaybackParametersChanged(t);
            }
        }

        @Override
        @Deprecated
        public void onVideoDecoderInitialized(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, String decoderName, long initializationDurationMs) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onVideoDecoderInitialized(eventTime, decoderName, initializationDurationMs);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            com.google.android.exoplayer2.Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onDrmSessionAcquired(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int state) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onDrmSessionAcquired(t, state);
            }
        }

        @Override
        public void onSurfaceSizeChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int width, int height) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onSurfaceSizeChanged(t, width, height);
            }
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, int playbackSuppressionReason) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onAudioSessionIdChanged(t, playbackSuppressionReason);
            }
        }

        @Override
        public void onIsLoadingChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, boolean isLoading) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadingChanged(t, isLoading);
            }
        }

        @Override
        public void onPlayerError(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, ExoPlaybackException error) {
            if (analyticsListeners.isEmpty()) {
                return;
            }
            // Checked quietly here because the player-listener path already logged the same error.
            if (isReleaseTimeoutError(error, true)) {
                return;
            }
            // The same translation as the player-listener path, so both listener kinds see the
            // same error.
            final ExoPlaybackException translatedError = translateError(error);
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onPlayerError(t, translatedError);
            }
        }

        @Override
        @Deprecated
        public void onAudioInputFormatChanged(com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime, Format format) {
            com.google.android.exoplayer2.analytics.AnalyticsListener.super.onAudioInputFormatChanged(eventTime, format);
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            com.google.android.exoplayer2.Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        @Deprecated
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            com.google.android.exoplayer2.Player.Listener.super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
