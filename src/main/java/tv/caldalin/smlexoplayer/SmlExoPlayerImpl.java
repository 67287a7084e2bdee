package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.d1;
import com.google.android.exoplayer2.e2;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.g2;
import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.i1;
import com.google.android.exoplayer2.j2.e1;
import com.google.android.exoplayer2.j2.f1;
import com.google.android.exoplayer2.j2.g1;
import com.google.android.exoplayer2.l2.d_2;
import com.google.android.exoplayer2.q1;
import com.google.android.exoplayer2.r1;
import com.google.android.exoplayer2.s1;
import com.google.android.exoplayer2.s2.c0;
import com.google.android.exoplayer2.s2.h0;
import com.google.android.exoplayer2.s2.z;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.u0;
import com.google.android.exoplayer2.v2.h;
import com.google.android.exoplayer2.v2.i0;
import com.google.android.exoplayer2.w0;
import com.google.android.exoplayer2.w2.g;
import com.google.android.exoplayer2.w2.p0;
import com.google.android.exoplayer2.x0;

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

class SmlExoPlayerImpl {

    private static final String TAG = "SmlExoPlayerImpl";
    /**
     * Equal to Long.MIN_VALUE + 1. Used throughout to mean "no value".
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    /**
     * Returned by the support queries when there is no player.
     */
    private static final int EMPTY_STATE_VALUE = -2;
    private static final int SOURCE_TYPE_NONE = 0;
    private static final Player.AdRegion[] EMPTY_REGIONS = new Player.AdRegion[0];

    private final Context appContext;
    private final String userAgent;
    private final PlayerEventForwarder eventForwarder;
    private final CopyOnWriteArrayList<Player.EventListener> playerListeners;
    private final CopyOnWriteArrayList<AnalyticsListener> adListeners;
    private final CopyOnWriteArrayList<Player.CueListener> textListeners;
    private final CopyOnWriteArrayList<Player.MetadataListener> metadataListeners;
    private final g2.c_2 window;
    private final PositionAdapter timelineHelper;
    private final TrackSelectionHelper trackSelectorAdapter;
    private int playbackState;
    private final MediaSourceBuilder mediaSourceBuilder;
    private g2 currentTimeline;
    private Player.AdRegion[] publishedAdRegions, adRegions;
    private LiveLoadErrorPolicy adUrlFilter;
    private CueTracker adPlaybackState;
    private int contentType;
    private int playbackRequestId;
    private Player.MediaItem playStartArgs;
    private long liveOffsetMs;
    private e2 exoPlayer;
    private Clock clock;
    private h bandwidthMeter;
    private long maskingPositionMs;
    private int pendingSeekCount;
    private boolean playWhenReadyRequested;
    private boolean playWhenReady;
    private i0 sourceListener;
    private boolean readyNotified;
    private EmptySurfaceHolder surfaceView;
    private TextureView textureView;
    private Surface videoSurface;

    private d_2 audioDecoderCounters, videoDecoderCounters;
    private Format audioFormat, videoFormat, downloadFormat;
    private boolean wakeModeEnabled;
    private float volume;
    private boolean muted;
    /**
     * Static, so enabling it on one instance affects every instance.
     */
    private static boolean debugLogging;
    private final StreamStatistics streamStatistics;

    static {
        // Runs once when the class is loaded, before any instance is constructed.
        FfmpegLibrary.e("avutil_sml", "swresample_sml", "avcodec_sml", "ffmpeg_sml");
    }

    /**
     * The player itself is not created here. That waits until setDataSource and the content type
     * are known.
     */
    SmlExoPlayerImpl(final Context context) {

        Log.i(TAG, "Init SmlExoPlayer 2.14.4.2");

        appContext = context;
        playbackRequestId = 0;
        eventForwarder = new PlayerEventForwarder();
        playerListeners = new CopyOnWriteArrayList<>();
        adListeners = new CopyOnWriteArrayList<>();
        textListeners = new CopyOnWriteArrayList<>();
        metadataListeners = new CopyOnWriteArrayList<>();
        // Starts at 1, matching what getPlaybackState returns when there is no player.
        playbackState = 1;
        window = new g2.c_2();
        timelineHelper = new PositionAdapter();
        trackSelectorAdapter = new TrackSelectionHelper();
        muted = false;
        volume = 1.0f;
        contentType = -1;
        playWhenReadyRequested = false;
        resetAdState();

        userAgent = p0.h0(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        mediaSourceBuilder = new MediaSourceBuilder(context, new Handler(), eventForwarder, userAgent, trackSelectorAdapter);
        streamStatistics = new StreamStatistics();
    }

    /**
     * A cause of type d1 with b equal to 1 is swallowed. Passing quiet avoids logging the same
     * error twice, because the analytics path checks it as well.
     */
    private boolean isReleaseTimeoutError(final x0 error, boolean quiet) {
        if (error.getCause() instanceof d1) {
            final d1 re = (d1) error.getCause();
            if (re.b == 1) {
                if (!quiet) {
                    Log.w(TAG, "ignore release timeout", re);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Positions are masked while the timeline from exoPlayer.g() reports q() or while any counted
     * seek is outstanding.
     */
    private boolean isMaskingPosition() {
        return exoPlayer.g().q() || pendingSeekCount > 0;
    }

    /**
     * Advancing the request id here makes any earlier type detection stale.
     */
    private void startPlayback() {
        if (null == playStartArgs) {
            throw new IllegalStateException("Play start args was not set");
        }

        playbackRequestId = nextPlaybackId();
        final int reqId = playbackRequestId;

        // A priority other than -1 is taken as a known content type, and the player is created at
        // once on this thread.
        if (playStartArgs.priority != -1) {
            onContentTypeKnown(playStartArgs.priority, reqId);
        } else {
            // A non-empty language value is passed in place of the user agent for detection.
            String userAgentForTypeDetection = TextUtils.isEmpty(playStartArgs.language) ? userAgent : playStartArgs.language;
            ContentTypeUtil.determineType(playStartArgs.id, playStartArgs.mimeType, userAgentForTypeDetection, playStartArgs.requestHeaders, playbackRequestId, this::onContentTypeKnown);
        }
    }

    /**
     * @return Absolute position
     */
    private long toAbsolutePosition(final long offset) {
        // Without a player the offset is returned unchanged.
        if (exoPlayer != null) {
            return timelineHelper.toAbsolutePosition(exoPlayer.g(), offset);
        }
        return offset;
    }

    /**
     * A masking position of 0 on a live stream means the live offset itself. Anything else is
     * converted through timelineHelper.
     */
    private long getMaskingPosition() {
        long liveOffset = getLiveOffset();
        if (liveOffset != TIME_UNSET && maskingPositionMs == 0) {
            return liveOffset;
        } else {
            final g2 timeline = exoPlayer.g();
            return timelineHelper.getRealPosition(timeline, maskingPositionMs);
        }
    }

    /**
     * Wraps from Integer.MAX_VALUE to 0, so the id never goes negative.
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
     * Always four slots, whatever the renderer count. Without a player each slot holds
     * EMPTY_STATE_VALUE.
     */
    private int[] getRendererSupports() {
        int[] r = new int[4];
        for (int i = 0; i < r.length; i++) {
            r[i] = getRendererSupport(i);
        }
        return r;
    }

    /**
     * Sized by the player's own count, so it requires a player.
     */
    private int[] getTrackTypes() {
        int rendererCount = exoPlayer.u0();
        final int[] trackTypes = new int[rendererCount];
        for (int i = 0; i < trackTypes.length; i++) {
            trackTypes[i] = exoPlayer.v0(i);
        }
        return trackTypes;
    }

    private int[] getRendererAdaptiveSupports(boolean fixedSupport) {
        int[] r = new int[4];
        for (int i = 0; i < r.length; i++) {
            r[i] = getRendererAdaptiveSupport(i, fixedSupport);
        }
        return r;
    }

    /**
     * Four rows. Without a player every row is empty, because getRendererCount returns 0.
     */
    private Player.TrackInfo[][] getTrackGroups() {
        Player.TrackInfo[][] withRenderers = new Player.TrackInfo[4][];
        for (int r = 0; r < 4; r++) {
            withRenderers[r] = new Player.TrackInfo[getRendererCount(r)];
            for (int g = 0; g < withRenderers[r].length; g++) {
                withRenderers[r][g] = getTrackInfo(r, g);
            }
        }
        return withRenderers;
    }

    private void createPlayer() {
        g.g(exoPlayer == null);
        // Content type 3 gets 100 for both values named for playback and rebuffering. Other types
        // get 2500 and 5000. The first two values are 50000 in both cases.
        final int bufferForPlayback = (contentType == 3) ? 100 : 2500;
        final int bufferForRebuffer = (contentType == 3) ? 100 : 5000;
        u0.a_2 loadControlBuilder = new u0.a_2();
        loadControlBuilder.b(
                50000,
                50000,
                bufferForPlayback,
                bufferForRebuffer
        );
        u0 loadControl = loadControlBuilder.a();
        // One object serves as both bandwidthMeter and sourceListener, so both refer to the same
        // instance.
        final com.google.android.exoplayer2.v2.s dmsBandwidthMeter = mediaSourceBuilder.createBandwidthMeter(playStartArgs);
        bandwidthMeter = dmsBandwidthMeter;
        sourceListener = dmsBandwidthMeter;
        trackSelectorAdapter.initialize(appContext, playStartArgs.volume);
        w0 rf = new ExtendedRenderersFactory(appContext, playStartArgs.live);
        rf.i(2);
        if (debugLogging) {
            Log.i(TAG, "create exoplayer instance on thread: " + Thread.currentThread().getName());
        }
        exoPlayer = new e2.b_2(appContext, rf, trackSelectorAdapter.getTrackSelector(),
                new com.google.android.exoplayer2.s2.v(appContext, new com.google.android.exoplayer2.o2.h()),
                loadControl, dmsBandwidthMeter, new e1(com.google.android.exoplayer2.w2.h.a)).x();
        exoPlayer.h0(eventForwarder);
        exoPlayer.d0(eventForwarder);
    }

    /**
     * Errors with b equal to 0 that adUrlFilter classes as not found are replaced by a new error
     * around an s2.n. Null and all other errors pass through unchanged.
     */
    private x0 translateError(x0 sourceError) {
        x0 translatedError = sourceError;
        if (sourceError != null && sourceError.b == 0 && adUrlFilter != null && adUrlFilter.isNotFoundError(sourceError.g())) {
            translatedError = x0.d(new com.google.android.exoplayer2.s2.n());
        }
        return translatedError;
    }

    private void updatePlayerState() {
        setPlayerState(getPlayWhenReady(), getPlaybackState());
    }

    /**
     * Listeners are called before the fields are updated, so during the callback the fields still
     * hold the previous values. Nothing fires when neither value changed.
     */
    private void setPlayerState(boolean newPlayWhenReady, int newPlaybackState) {
        if (this.playWhenReady != newPlayWhenReady || playbackState != newPlaybackState) {
            for (Player.EventListener l : playerListeners) {
                l.onPlayerStateChanged(newPlayWhenReady, newPlaybackState);
            }
            this.playWhenReady = newPlayWhenReady;
            playbackState = newPlaybackState;
        }
    }

    /**
     * Runs only while liveOffsetMs is TIME_UNSET, so each live timeline is estimated at most once.
     * onContentTypeKnown resets it for the next stream.
     */
    private void updateLiveOffset() {
        // Estimate the live offset once per live timeline.
        if (currentTimeline != null && currentTimeline.p() > 0 && liveOffsetMs == TIME_UNSET &&
                TimeUtils.isLiveTimeline(currentTimeline, window)) {
            long liveStartAbs = mediaSourceBuilder.getLiveOffset();
            if (liveStartAbs != TIME_UNSET) {
                // Example: a live start of 1000000 with clock.now() at 1030000 gives -30000.
                liveOffsetMs = liveStartAbs - clock.now();
            } else {
                if (currentTimeline.p() == 1) {
                    currentTimeline.n(0, window);
                    if (window.e != TIME_UNSET && window.d() != TIME_UNSET) {
                        // Fallback for a single window with both values set. Example: now 100000,
                        // e 60000 and d() 30000 give 10000.
                        long windowStartAbs = clock.now() - (window.e + window.d());
                        long uncertaintyMs = 2500;
                        // At 2500 or less the result is too uncertain, so liveOffsetMs stays unset
                        // and the estimate is retried on the next timeline.
                        if (windowStartAbs > uncertaintyMs) {
                            liveOffsetMs = window.e + window.b() - clock.now();
                        }
                    }
                }
            }
        }
    }

    private void onContentTypeKnown(final int detectedContentType, final int reqId) {
        // A newer setDataSource has advanced playbackRequestId, so results of an earlier type
        // detection are dropped.
        if (reqId != playbackRequestId) {
            Log.w(TAG, "got stale contentTypeKnown event, ignoring");
            return;
        }
        contentType = detectedContentType;
        // createPlayer first checks that exoPlayer is null. Every path here must therefore run
        // after releasePlayer.
        createPlayer();
        if (exoPlayer == null) {
            return;
        }

        liveOffsetMs = TIME_UNSET;
        // Bitrate and width below -2 are passed as -1, and height below -2 as -2. Values of -2 and
        // above pass through unchanged.
        trackSelectorAdapter.configure(getTrackTypes(), playStartArgs.bitrate < EMPTY_STATE_VALUE ? -1 : playStartArgs.bitrate, playStartArgs.width < EMPTY_STATE_VALUE ? -1 : playStartArgs.width, playStartArgs.height < EMPTY_STATE_VALUE ? EMPTY_STATE_VALUE : playStartArgs.height, playStartArgs.allowedHosts, playStartArgs.blockedHosts);
        exoPlayer.N0(playWhenReadyRequested);
        // Only one output is attached: textureView first, then surfaceView, then videoSurface.
        // videoSurface may be null here.
        if (textureView != null) {
            exoPlayer.T0(textureView);
        } else if (surfaceView != null) {
            exoPlayer.S0(surfaceView);
        } else {
            exoPlayer.R0(videoSurface);
        }
        // The clock must reach timelineHelper before any position is converted, and startTime
        // fixes its offset for this stream.
        clock = new Clock.OffsetClock(playStartArgs.startTime);
        timelineHelper.setClock(clock);
        adPlaybackState = new DashCueTracker(i -> updateAdRegions(i));
        final boolean startOffsetSpecified = playStartArgs.offset != TIME_UNSET;
        if (startOffsetSpecified) {
            // A negative offset counts back from clock.now(). Example: -60000 at now 1000000 gives
            // 940000. A positive offset is used as is.
            long startAbsolute = playStartArgs.offset == 0
                    ? 1 // we need greater but close value
                    : (playStartArgs.offset < 0 ? clock.now() + playStartArgs.offset : playStartArgs.offset);

            // Counts the initial seek to startAbsolute so that reads before the player settles
            // return maskingPositionMs.
            pendingSeekCount++;
            maskingPositionMs = startAbsolute;
            // With an end time set, the masking position becomes endTime plus startAbsolute. The
            // seek still targets startAbsolute.
            if (playStartArgs.endTime != TIME_UNSET) {
                maskingPositionMs = playStartArgs.endTime + startAbsolute;
            }

            Log.d(TAG, "remember in prepare maskingAbsolutePositionMs as " + TimeUtils.formatMillisWithDate(maskingPositionMs));
            exoPlayer.e(0, startAbsolute);
        }

        // The E0 timeline callback calls adUrlFilter without a null check. It must therefore be
        // assigned before the media source is given to the player.
        adUrlFilter = new LiveLoadErrorPolicy();
        final h0 mediaSource = mediaSourceBuilder.buildMediaSource(playStartArgs, detectedContentType, clock, null, adUrlFilter, sourceListener);
        // Counted for every prepare, whether or not a start offset was given. With a start offset
        // the count is now 2.
        pendingSeekCount++;
        exoPlayer.M0(mediaSource, !startOffsetSpecified);
        readyNotified = false;
        if (wakeModeEnabled) {
            exoPlayer.O0(2);
        }
        exoPlayer.z0();
        exoPlayer.U0(muted ? 0.0f : volume);
    }

    /**
     * Rebuilds both region lists from the cue tracker. publishedAdRegions holds the shifted
     * relative starts and adRegions holds the matching period positions. Either list is empty when
     * there is no timeline or no cue.
     */
    private void updateAdRegions(final int reason) {

        Player.AdRegion[] old = adRegions;

        if (currentTimeline != null && adPlaybackState.getCueCount() != 0) {
            final int nCues = adPlaybackState.getCueCount();
            final List<Player.AdRegion> l = new ArrayList<>(nCues);
            final List<Player.AdRegion> abs = new ArrayList<>(nCues);

            final boolean isLive = TimeUtils.isLiveTimeline(currentTimeline, window);
            final long now = isLive ? SystemClock.elapsedRealtime() : -1;

            long lastRel = Long.MIN_VALUE;
            long nextAvailableRel = Long.MIN_VALUE;
            for (int i = 0; i < nCues; i++) {
                final CueTracker.Cue ci = adPlaybackState.getCue(i);
                final long start = timelineHelper.getPositionUs(currentTimeline, ci.windowIndex, ci.position);
                long offset = timelineHelper.getPeriodPositionUs(currentTimeline, ci.windowIndex, ci.position);
                long duration = ci.duration;

                // A cue whose start equals the last published start is dropped, so duplicate cues
                // yield one region.
                if (lastRel != start) {
                    // Shift a region that overlaps the previous one
                    if (start < nextAvailableRel) {
                        // Example: cue A at 0 lasting 10 and cue B at 5 lasting 10. B overlaps by
                        // 5, so it is published at 10 lasting 5, and its period offset moves
                        // forward by 5.
                        long overlap = nextAvailableRel - start;
                        if (duration != TIME_UNSET) {
                            // A cue swallowed entirely by the previous region is skipped. One
                            // trimmed to exactly 0 is still kept.
                            if ((duration -= overlap) < 0) continue;
                        }
                        offset += overlap;
                    } else {
                        nextAvailableRel = start;
                    }
                    l.add(new Player.AdRegion(nextAvailableRel, duration));
                    abs.add(new Player.AdRegion(offset, duration));
                    lastRel = nextAvailableRel;
                    // A cue with an unset duration does not advance nextAvailableRel, so the next
                    // cue may start at the same point.
                    nextAvailableRel += duration != TIME_UNSET ? duration : 0;
                }
            }

            int n = l.size();
            // The existing arrays are reused when the count is unchanged, so a reader holding the
            // old array sees it refilled.
            publishedAdRegions = l.toArray(publishedAdRegions.length != n ? new Player.AdRegion[n] : publishedAdRegions);
            adRegions = abs.toArray(adRegions.length != n ? new Player.AdRegion[n] : adRegions);
        } else {
            publishedAdRegions = adRegions = EMPTY_REGIONS;
        }

        // Listeners fire only when the period-position list changes. A change in
        // publishedAdRegions alone does not notify them.
        if (!Arrays.equals(old, adRegions)) {
            final long position = getCurrentPosition();
            final AnalyticsListener.EventTime t = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime(),
                    position, position, toAbsolutePosition(position),
                    exoPlayer != null ? exoPlayer.d() : 0L);
            for (AnalyticsListener adListener : adListeners) {
                adListener.onAdRegionsChanged(t, publishedAdRegions, adRegions);
            }
            for (Player.EventListener l : playerListeners) {
                l.onAdRegionsChanged();
            }
        }
    }

    /**
     * Listeners are removed after A0. mediaSourceBuilder is released even when there is no player.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.A0();
            exoPlayer.B0(eventForwarder);
            exoPlayer.F0(eventForwarder);
            exoPlayer = null;
        }
        mediaSourceBuilder.release();
    }

    private void resetAdState() {
        adRegions = publishedAdRegions = EMPTY_REGIONS;
        adPlaybackState = CueTracker.EMPTY;
    }

    void setVolume(final float value) {
        volume = value;
        if (exoPlayer != null) {
            exoPlayer.U0(volume);
        }
    }

    /**
     * Does nothing without a player. The argument only controls the extra w(0L) call.
     */
    void stop(boolean stopSampleDownloader) {
        if (exoPlayer == null) {
            return;
        }
        exoPlayer.x();
        // Cleared so setPlayWhenReady does not reposition until the player reaches state 3 again.
        this.readyNotified = false;
        if (stopSampleDownloader) {
            exoPlayer.w(0L);
        }
    }

    void addAdListener(final AnalyticsListener eventListener) {
        adListeners.add(eventListener);
    }

    void addPlayerListener(final Player.EventListener eventListener) {
        playerListeners.add(eventListener);
    }

    void addTextListener(final Player.CueListener listener) {
        textListeners.add(listener);
    }

    Player.AdRegion[] getAdRegions() {
        return adRegions;
    }

    Format getVideoFormat() {
        return audioFormat;
    }

    long getBufferedPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        final g2 timeline = exoPlayer.g();
        if (isMaskingPosition()) {
            return getMaskingPosition();
        } else {
            return timelineHelper.getPositionUs(timeline, exoPlayer.j(), exoPlayer.p0());
        }
    }

    int getContentType() {
        return contentType;
    }

    long getCurrentPosition() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        }
        final g2 timeline = exoPlayer.g();
        if (isMaskingPosition()) {
            long maskingPosition = getMaskingPosition();
            if (debugLogging) {
                Log.i(TAG, "Report masking position " + maskingPosition + " (absolute " + TimeUtils.formatMillisWithDate(maskingPositionMs) + ")");
            }
            return maskingPosition;
        } else {
            final int periodIndex = exoPlayer.j();
            final long position = exoPlayer.l();
            final long offset = timelineHelper.getPositionUs(timeline, periodIndex, position);

            if (debugLogging) {
                long offsetAbs = timelineHelper.getPeriodPositionUs(timeline, periodIndex, position);

                long windowStart = timeline.q() ? 0 : timeline.n(periodIndex, window).e;
                long livelag = getLiveOffset();
                Log.i(TAG, "Report " + offset + " (absolute " + TimeUtils.formatMillisWithDate(offsetAbs) + ")" +
                        " for position " + position + " in window " + periodIndex + " starting on " +
                        ((windowStart == TIME_UNSET) ? "(unset)" : TimeUtils.formatMillisWithDate(windowStart)) +
                        " buffered " + exoPlayer.d() + " livelag " + ((livelag == TIME_UNSET) ? "(unset)" : livelag));
            }

            return offset;
        }
    }

    long getDuration() {
        return exoPlayer == null ? TIME_UNSET : timelineHelper.getTotalDurationUs(exoPlayer.g());
    }

    /**
     * Returns TIME_UNSET without a player or for a non-live timeline. A live timeline with no
     * estimate yet reports -30000.
     */
    long getLiveOffset() {
        if (exoPlayer == null) {
            return TIME_UNSET;
        } else if (!TimeUtils.isLiveTimeline(exoPlayer.g(), window)) {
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
     * Without a player this reports the last requested value.
     */
    boolean getPlayWhenReady() {
        return exoPlayer == null ? playWhenReadyRequested : exoPlayer.r0();
    }

    int getPlaybackState() {
        return exoPlayer != null ? exoPlayer.t0() : 1;
    }

    int getRendererSupport(int index) {
        return exoPlayer == null ? EMPTY_STATE_VALUE : trackSelectorAdapter.getRendererSupport(index);
    }

    int getRendererAdaptiveSupport(int index, boolean fixedFormatSupport) {
        return exoPlayer == null ? EMPTY_STATE_VALUE : trackSelectorAdapter.getRendererAdaptiveSupport(index, fixedFormatSupport);
    }

    /**
     * The same StreamStatistics object is refilled and returned on every call, so callers share
     * it.
     */
    StreamStatistics getStreamStatistics() {
        boolean isLive = false;
        if (playStartArgs == null) {
            streamStatistics.sourceType = SOURCE_TYPE_NONE;
        } else {
            // Counted as live only for a live timeline that is not retryable and has no negative
            // start offset.
            if (currentTimeline != null && TimeUtils.isLiveTimeline(currentTimeline, window)) {
                if (!playStartArgs.retryable) {
                    if (playStartArgs.offset == TIME_UNSET || playStartArgs.offset >= 0) {
                        isLive = true;
                    }
                }
            }
            // A contentType other than 0, 2 or 4 leaves sourceType as set by the previous call.
            switch (contentType) {
                case 0:
                    streamStatistics.sourceType = isLive ? 6 : 5;
                    break;
                case 2:
                    streamStatistics.sourceType = isLive ? 3 : 2;
                    break;
                case 4:
                    streamStatistics.sourceType = playStartArgs.id != null && playStartArgs.id.startsWith("file://") ? 4 : 1;
                    break;
            }
        }

        if (videoFormat != null) {
            streamStatistics.videoBitrate = streamStatistics.playingBitrate = videoFormat.bitrate;
            // Frame rate is scaled by 1000, so 25.0 becomes 25000. An unknown rate of -1.0 gives
            // 0.
            streamStatistics.videoStreamFrameRate = videoFormat.frameRate != -1.0f ? (int) (videoFormat.frameRate * 1000.0f) : 0;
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
        // Falls back to the video bitrate, then to -1.
        if (downloadFormat != null) {
            streamStatistics.downloadingBitrate = downloadFormat.bitrate;
        } else if (videoFormat != null) {
            streamStatistics.downloadingBitrate = videoFormat.bitrate;
        } else {
            streamStatistics.downloadingBitrate = -1;
        }
        final int renderersCount = getRendererCount(1);
        if (renderersCount > 1) {
            // The value from getRendererSupport(1) is matched against each group's track indices.
            // The first group containing it supplies the bitrate list.
            final int currentRenderIndex = getRendererSupport(1);
            loop:
            for (int i = 0; i < renderersCount; i++) {
                final Player.TrackInfo groupInfo = getTrackInfo(1, i);
                if (groupInfo.groupTrackIndices != null) {
                    boolean exist = false;
                    for (int j = 0; j < groupInfo.groupTrackIndices.length; j++) {
                        if (groupInfo.groupTrackIndices[j] == currentRenderIndex) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        // Entries whose format is null stay 0 and sort to the front.
                        streamStatistics.availableBitrates = new int[groupInfo.groupTrackIndices.length];
                        for (int j = 0; j < streamStatistics.availableBitrates.length; j++) {
                            final Player.TrackInfo trackInfo = getTrackInfo(1, groupInfo.groupTrackIndices[j]);
                            if (trackInfo.format != null) {
                                streamStatistics.availableBitrates[j] = trackInfo.format.bitrate;
                            }
                        }
                        // Sorted ascending. If no group matched, availableBitrates keeps its value
                        // from the previous call.
                        Arrays.sort(streamStatistics.availableBitrates);
                        break loop;
                    }
                }
            }
        } else if (renderersCount == 1) {
            streamStatistics.availableBitrates = new int[1];
            streamStatistics.availableBitrates[0] = getTrackInfo(1, 0).format.bitrate;
        } else {
            streamStatistics.availableBitrates = null;
        }

        // Without a player both positions are TIME_UNSET, so this gives 0.
        streamStatistics.bufferDuration = (double) (getBufferedPosition() - getCurrentPosition()) / 1_000 /* ms */;
        streamStatistics.inputBitrate = bandwidthMeter != null ? (int) bandwidthMeter.g() : 0;
        if (videoDecoderCounters != null) {
            streamStatistics.videoPicturesDisplayedCount = videoDecoderCounters.e;
            streamStatistics.videoPicturesDroppedCount = videoDecoderCounters.g;
        } else {
            streamStatistics.videoPicturesDisplayedCount = 0;
            streamStatistics.videoPicturesDroppedCount = 0;
        }
        // Reset first so a source that is not a LiveOffsetMediaSource, or has no counters, reports
        // zeros.
        streamStatistics.sourceVideoContinuityCounterCount = 0;
        streamStatistics.sourceAudioContinuityCounterCount = 0;
        streamStatistics.sourceOverrunCount = 0;
        final h0 ms = mediaSourceBuilder.getMediaSource();
        if (ms instanceof LiveOffsetMediaSource) {
            LiveOffsetMediaSource m = (LiveOffsetMediaSource) ms;
            if (m.getContinuityCounters() != null) {
                streamStatistics.sourceVideoContinuityCounterCount = m.getContinuityCounters().video;
                streamStatistics.sourceAudioContinuityCounterCount = m.getContinuityCounters().audio;
            }
            if (m.getOverrunCounter() != null) {
                streamStatistics.sourceOverrunCount = m.getOverrunCounter().count;
            }
        }
        return streamStatistics;
    }

    int getRendererCount(int trackType) {
        return exoPlayer == null ? 0 : trackSelectorAdapter.getTrackCount(trackType);
    }

    Player.TrackInfo getTrackInfo(int trackType, int index) {
        return exoPlayer == null ? null : trackSelectorAdapter.getTrackInfo(trackType, index);
    }

    Format getAudioFormat() {
        return videoFormat;
    }

    float getVolume() {
        return volume;
    }

    /**
     * The old player is released before anything else is reset. Volume goes back to 1.0, but the
     * muted flag and the output surfaces are kept.
     */
    void setDataSource(final Player.MediaItem mediaItem) {
        releasePlayer();
        trackSelectorAdapter.reset();
        resetAdState();
        videoFormat = null;
        updatePlayerState();
        volume = 1.0f;
        contentType = -1;
        playStartArgs = mediaItem;
        // Throws if mediaItem is null, because startPlayback requires start args.
        startPlayback();
    }

    /**
     * Also drops all output surfaces, unlike setDataSource. The start args and listeners are kept.
     */
    void reset() {
        releasePlayer();
        trackSelectorAdapter.reset();
        resetAdState();
        videoSurface = null;
        surfaceView = null;
        textureView = null;
    }

    void removeAdListener(final AnalyticsListener eventListener) {
        adListeners.remove(eventListener);
    }

    void seekTo(long relativeToLivePosition) {

        if (exoPlayer == null) {
            return;
        }

        long duration = getLiveOffset();
        // Targets later than the live offset are clamped to it. Example: with a live offset of
        // -30000, a request of -10000 becomes -30000.
        if (duration != TIME_UNSET && relativeToLivePosition > duration) {
            // target offset is higher than actual
            relativeToLivePosition = duration;
        }

        final g2 timeline = exoPlayer.g();
        final Pair<Integer, Long> winPos = timelineHelper.toWindowPosition(timeline, relativeToLivePosition);
        if (debugLogging) {
            Log.i(TAG, "Request position " + winPos.second + " in window " + winPos.first + ", rel=" + relativeToLivePosition + ", abs=" + TimeUtils.formatMillisWithDate(relativeToLivePosition + clock.now()));
        }
        // The first seek on an idle count adds 2, since one discontinuity with reason 1 and one
        // rendered first frame each take one off. A seek made while another is still pending adds
        // only 1. While the count stays above zero, positions are reported from maskingPositionMs.
        pendingSeekCount += pendingSeekCount == 0 ? 2 : 1;
        // Stored before the seek is issued, so reads during the seek return this position.
        maskingPositionMs = timelineHelper.getPeriodPositionUs(timeline, winPos.first, winPos.second);
        exoPlayer.e(winPos.first, winPos.second);
    }

    void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    void setMuted(boolean value) {
        this.muted = value;
        if (exoPlayer != null) {
            exoPlayer.U0(muted ? 0.0f : volume);
        }
    }

    /**
     * The requested value is stored even without a player. onContentTypeKnown applies it when the
     * player is created.
     */
    void setPlayWhenReady(boolean newPlayWhenReady) {
        this.playWhenReadyRequested = newPlayWhenReady;
        if (exoPlayer != null) {
            // Repositioning is considered only after the player has reached state 3 and is
            // actually resuming from a pause.
            if (readyNotified && newPlayWhenReady && !exoPlayer.r0()) {
                final g2 timeline = exoPlayer.g();
                if (!timeline.q()) {
                    final Pair<Integer, Long> winPos = timelineHelper.toWindowPosition(timeline, getCurrentPosition());
                    // Seeks again when the current position maps to a different window or to no
                    // position, and counts that seek for masking.
                    if (winPos.first != exoPlayer.j() || winPos.second == TIME_UNSET) {
                        pendingSeekCount++;
                        maskingPositionMs = timelineHelper.getPeriodPositionUs(timeline, winPos.first, winPos.second);
                        Log.i(TAG, "We're behind our timeline's window on resuming. Need to reposition to window " + winPos.first + " and position " + winPos.second + " ms. Set masking absolute position to " + TimeUtils.formatMillisWithDate(maskingPositionMs));

                        exoPlayer.e(winPos.first, winPos.second);
                    }
                }
            }
            // Applied after any repositioning seek has been issued.
            exoPlayer.N0(newPlayWhenReady);
        }
    }

    void setVideoSize(int width, int height) {
        trackSelectorAdapter.setVideoSize(width, height, debugLogging);
    }

    void setVideoSurface(Surface surface) {
        this.videoSurface = surface;
        surfaceView = null;
        textureView = null;
        if (exoPlayer != null) {
            exoPlayer.R0(surface);
        }
    }

    /**
     * Listener for events.
     */
    private final class PlayerEventForwarder implements r1.e_2, g1, h.a_2 {

        /**
         * A separate window object used by this forwarder's callbacks, apart from the one in the
         * outer class.
         */
        private final g2.c_2 window = new g2.c_2();

        private AnalyticsListener.EventTime buildEventTime(g1.a_2 ref) {

            final int windowIndex = ref.c_4;
            // Uses the player's current index only if it lies within the event's timeline.
            // Otherwise the event's own window index is used.
            final int lastIndex = exoPlayer == null || exoPlayer.j() >= ref.b.p() ? windowIndex : exoPlayer.j();
            final long windowPositionUs = timelineHelper.getPositionUs(ref.b, ref.c_4, ref.e);
            final long mediaPositionUs = timelineHelper.getPositionUs(ref.b, lastIndex, ref.i);
            return new AnalyticsListener.EventTime(ref.a, windowPositionUs, mediaPositionUs,
                    toAbsolutePosition(mediaPositionUs), ref.j);
        }

        @Override
        public void j(int playbackState) {
            switch (playbackState) {
                case 1:
                    // Dropping to state 1 discards every pending seek, so masking stops.
                    pendingSeekCount = 0;
                    break;
                case 3:
                    readyNotified = true;
                    // With no video format, no first frame is ever rendered to take the count
                    // down, so it is cleared here instead.
                    if (videoFormat == null) {
                        // avoid counting seek on audio only stream
                        pendingSeekCount = 0;
                    }
                    break;
            }
            // Reports the requested play flag, not the player's, together with the new state.
            setPlayerState(playWhenReadyRequested, playbackState);
        }

        @Override
        public void onPlayerError(x0 error) {
            // A matching error is neither translated nor passed to player listeners.
            if (isReleaseTimeoutError(error, false)) {
                return;
            }
            final x0 translatedError = translateError(error);
            for (Player.EventListener l : playerListeners) {
                l.onPlayerError(translatedError);
            }
        }

        @Override
        public void g(r1.f oldPosition, r1.f newPosition, int reason) {
            if (reason == 1) {
                // Only discontinuities with reason 1 retire a pending seek. Other reasons leave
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
            s1.k(this, reason);
        }

        @Override
        public void N0(boolean p0) {

        }

        @Override
        public void h(int p0) {

        }

        @Override
        public void Q(int fromIndex, int toIndex) {
        }

        @Override
        public void b(com.google.android.exoplayer2.x2.z videoSize) {
            for (Player.EventListener l : playerListeners) {
                l.onVideoSizeChanged(videoSize.a, videoSize.b, videoSize.c, videoSize.d);
            }
        }

        @Override
        public void c(q1 parameters) {

        }

        @Override
        public void d(int reason) {

        }

        @Override
        public void onRenderedFirstFrame() {
            // Guarded so the count never drops below zero. Frames rendered with nothing pending do
            // not go negative.
            if (pendingSeekCount > 0) {
                pendingSeekCount--;
            }
            for (Player.EventListener l : playerListeners) {
                l.onRenderedFirstFrame();
            }
        }

        @Override
        public void h0(h1 p0, int p1) {

        }

        @Override
        public void d0(r1 p0, r1.d_2 p1) {

        }

        @Override
        public void onCues(List<com.google.android.exoplayer2.t2.b_2> cues) {
            for (Player.CueListener l : textListeners) {
                l.onCues(cues);
            }
        }

        @Override
        public void s(int p0, long p1, long p2) {

        }

        @Override
        public void u0(g1.a_2 eventTime, h1 mediaItem, int reason) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onMediaItemTransition(t, reason);
            }
        }

        /**
         * currentTimeline must be set before adPlaybackState.update, because its callback runs
         * updateAdRegions, which reads currentTimeline.
         */
        @Override
        public void E0(g2 newTimeline, int reason) {
            currentTimeline = newTimeline;
            // Runs before the live flag is pushed to adUrlFilter and before listeners hear of the
            // change.
            updateLiveOffset();
            adUrlFilter.setLive(TimeUtils.isLiveTimeline(newTimeline, window));

            for (Player.EventListener l : playerListeners) {
                l.onTimelineChanged(reason);
            }

            Object manifest = exoPlayer != null ? exoPlayer.p() : null;
            adPlaybackState.update(newTimeline, manifest);
            if (debugLogging) {
                final g2.b_2 period = new g2.b_2();
                Log.v(TAG, "timeline { periods {");
                for (int i = 0; i < newTimeline.i(); i++) {
                    newTimeline.g(i, period, true);
                    Log.v(TAG, "\t[" + period.b + "] id: " + period.a +
                            ", pos: " + period.k() + ", dur: " + period.g());
                }
                Log.v(TAG, "}");
                Log.v(TAG, "windows {");
                for (int i = 0; i < newTimeline.p(); i++) {
                    newTimeline.n(i, window);
                    Log.v(TAG, "\t[" + i + "] pos: " + TimeUtils.formatMillisWithDate(window.e) +
                            ", dur: " + window.d() + ", def: " + window.b() +
                            ", dyn: " + window.h + ", live: " + window.g());
                }
                Log.v(TAG, "} }");
            }
        }

        @Override
        public void C0(g1.a_2 eventTime, z0 trackGroups, com.google.android.exoplayer2.u2.l trackSelections) {

            if (debugLogging) Log.i(TAG, "onTracksChanged (analytics)");

            // Update the track selections.
            trackSelectorAdapter.updateTracks(exoPlayer.q0());

            // Track selections are updated before this check, so they stay current even with no ad
            // listeners.
            if (adListeners.isEmpty()) {
                return;
            }

            final AnalyticsListener.EventTime t = buildEventTime(eventTime);

            final Player.TrackInfo[][] tracksInfo = getTrackGroups();
            final int[] t1 = getRendererAdaptiveSupports(false);
            final int[] t2 = getRendererAdaptiveSupports(true);
            final int[] trackFormatSupports = getRendererSupports();

            for (AnalyticsListener listener : adListeners) {
                listener.onTracksChanged(t, tracksInfo, t1, t2, trackFormatSupports);
            }
        }

        @Override
        public void C(g1.a_2 eventTime, r1.f oldPosition, r1.f newPosition, int reason) {
            if (adListeners.isEmpty()) {
                return;
            }

            final AnalyticsListener.EventTime t = buildEventTime(eventTime);

            // A position whose index is outside the event's timeline is reported as TIME_UNSET.
            final long ns = oldPosition.b < eventTime.b.p() ? timelineHelper.getPositionUs(eventTime.b, oldPosition.b, oldPosition.e) : TIME_UNSET;
            final long fp = newPosition.b < eventTime.b.p() ? timelineHelper.getPositionUs(eventTime.b, newPosition.b, newPosition.e) : TIME_UNSET;

            for (AnalyticsListener adListener : adListeners) {
                adListener.onBandwidthSample(t, ns, fp, reason);
            }
        }

        @Override
        @Deprecated
        public void V(g1.a_2 eventTime, int trackType, String decoderName, long initializationDurationMs) {
            f1.e(this, eventTime, trackType, decoderName, initializationDurationMs);
        }

        @Override
        @Deprecated
        public void x(g1.a_2 eventTime, String decoderName, long initializationDurationMs) {
            f1.a(this, eventTime, decoderName, initializationDurationMs);
        }

        @Override
        public void l0(g1.a_2 eventTime) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmKeysLoaded(t);
            }
        }

        @Override
        public void H0(g1.a_2 eventTime) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmKeysRestored(t);
            }
        }

        @Override
        public void E(g1.a_2 eventTime, Exception error) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmSessionError(t, error);
            }
        }

        @Override
        public void m0(g1.a_2 eventTime, int reason) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onPositionDiscontinuity(t, reason);
            }
        }

        @Override
        public void R(g1.a_2 eventTime, boolean playWhenReady, int playbackState) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onPlayerStateChanged(t, playWhenReady, playbackState);
            }
        }

        @Override
        public void F0(float audioVolume) {
            com.google.android.exoplayer2.k2.r.b(this, audioVolume);
        }

        @Override
        @Deprecated
        public void I(g1.a_2 eventTime, int trackType, Format format) {
            f1.f(this, eventTime, trackType, format);
        }

        @Override
        public void p(g1.a_2 eventTime, boolean isPlaying) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onIsPlayingChanged(t, isPlaying);
            }
        }

        @Override
        public void e(com.google.android.exoplayer2.q2.a_2 metadata) {
            for (Player.MetadataListener l : metadataListeners) {
                l.onMetadata(metadata);
            }
        }

        @Override
        public void u(z0 p0, com.google.android.exoplayer2.u2.l p1) {
            if (debugLogging) Log.i(TAG, "onTracksChanged (player)");

            // Get the current tracks information.
            final Player.TrackInfo[][] t = getTrackGroups();
            final int[] t1 = getRendererAdaptiveSupports(false);
            for (Player.EventListener l : playerListeners) {
                l.onTracksChanged(t, t1);
            }

            // The helper is told of the change only after player listeners have been notified.
            trackSelectorAdapter.onTracksChanged(debugLogging);
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
            s1.d(this, isLoading);
        }

        @Override
        public void a(boolean p0) {
            com.google.android.exoplayer2.k2.r.a(this, p0);
        }

        @Override
        public void i(g1.a_2 eventTime, Format format, com.google.android.exoplayer2.l2.g decoderReuseEvaluation) {
            // Stored before the listener check so statistics stay current with no listeners.
            audioFormat = format;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioInputFormatChanged(t, format, decoderReuseEvaluation);
            }
        }

        @Override
        @Deprecated
        public void Y(g1.a_2 eventTime, boolean playWhenReady, int playbackState) {
            f1.k(this, eventTime, playWhenReady, playbackState);
        }

        @Override
        public void w0(g1.a_2 eventTime, int bufferSize, long bufferSizeMs, long elapsedMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioUnderrun(t, bufferSize, bufferSizeMs, elapsedMs);
            }
        }

        @Override
        @Deprecated
        public void Z(g1.a_2 eventTime) {
            f1.g(this, eventTime);
        }

        @Override
        public void n0(g1.a_2 eventTime) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioEnabled(t);
            }
        }

        @Override
        public void q0(g1.a_2 eventTime) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmKeysRemoved(t);
            }
        }

        @Override
        @Deprecated
        public void J(g1.a_2 eventTime, int trackType, d_2 decoderCounters) {
            f1.c(this, eventTime, trackType, decoderCounters);
        }

        @Override
        @Deprecated
        public void f(g1.a_2 eventTime, int trackType, d_2 decoderCounters) {
            f1.d(this, eventTime, trackType, decoderCounters);
        }

        @Override
        public void e0(g1.a_2 eventTime, Exception audioCodecError) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioCodecError(t, audioCodecError);
            }
        }

        @Override
        public void r(g1.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioDecoderInitialized(t, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void D0(g1.a_2 eventTime, d_2 counters) {
            audioDecoderCounters = null;
            // Clears the audio counters and format before the listener check.
            audioFormat = null;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoDecoderCounters(t, counters);
            }
        }

        @Override
        public void J0(g1.a_2 eventTime, d_2 counters) {
            // Stored before the listener check so statistics stay current.
            audioDecoderCounters = counters;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioDecoderEnabled(t, counters);
            }
        }

        @Override
        @Deprecated
        public void O(g1.a_2 eventTime) {
            f1.n(this, eventTime);
        }

        @Override
        public void j0(g1.a_2 eventTime, Exception videoCodecError) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoCodecError(t, videoCodecError);
            }
        }

        @Override
        public void B(g1.a_2 eventTime, int droppedFrames, long elapsedMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDroppedVideoFrames(t, droppedFrames, elapsedMs);
            }
        }

        @Override
        public void S(g1.a_2 eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoDecoderInitialized(t, decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        @Deprecated
        public void z0(g1.a_2 eventTime, Format format) {
            f1.q(this, eventTime, format);
        }

        @Override
        public void y0(g1.a_2 eventTime, d_2 counters) {
            videoDecoderCounters = null;
            // Clears the video counters and format, so statistics fall back to their empty values.
            videoFormat = null;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoDecoderDisabled(t, counters);
            }
        }

        @Override
        @Deprecated
        public void n(g1.a_2 eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            f1.r(this, eventTime, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        @Override
        public void v(g1.a_2 eventTime, z loadEventInfo, c0 mediaLoadData) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onLoadCanceled(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void B0(g1.a_2 eventTime, z loadEventInfo, c0 mediaLoadData) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onLoadCompleted(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void M0(g1.a_2 eventTime, z loadEventInfo, c0 mediaLoadData, IOException error, boolean wasCanceled) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onLoadError(t, loadEventInfo, mediaLoadData, error, wasCanceled);
            }
        }

        @Override
        public void P(g1.a_2 eventTime, z loadEventInfo, c0 mediaLoadData) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onLoadStarted(t, loadEventInfo, mediaLoadData);
            }
        }

        @Override
        public void b0(g1.a_2 eventTime, com.google.android.exoplayer2.x2.z videoSize) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoSizeChanged(t, videoSize.a, videoSize.b, videoSize.c, videoSize.d);
            }
        }

        @Override
        public void l(g1.a_2 eventTime, int audioSessionId, long eventTimeMs, long audioTrackUnderrunThresholdMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmSessionReleased(t, audioSessionId, eventTimeMs, audioTrackUnderrunThresholdMs);
            }
        }

        @Override
        public void K(g1.a_2 eventTime, long videoFrameProcessingOffsetUs, int droppedFrames) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoFrameProcessingOffset(t, videoFrameProcessingOffsetUs, droppedFrames);
            }
        }

        @Override
        public void A0(g1.a_2 eventTime, float audioVolume) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVolumeChanged(t, audioVolume);
            }
        }

        @Override
        public void t(g1.a_2 eventTime, c0 mediaLoadData) {
            if (mediaLoadData.b == 0 ||
                    mediaLoadData.b == 2) {
                // Only load data with c0.b of 0 or 2 updates downloadFormat. Other values leave it
                // unchanged.
                downloadFormat = mediaLoadData.c;
            }
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onUpstreamDiscarded(t, mediaLoadData);
            }
        }

        @Override
        public void y(g1.a_2 eventTime, c0 mediaLoadData) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDownstreamFormatChanged(t, mediaLoadData);
            }
        }

        @Override
        @Deprecated
        public void v0(g1.a_2 eventTime, boolean isLoading) {
            f1.i(this, eventTime, isLoading);
        }

        @Override
        public void F(g1.a_2 eventTime, boolean isLoading) {
            f1.o(this, eventTime, isLoading);
        }

        @Override
        public void D(i1 mediaMetadata) {
            s1.f(this, mediaMetadata);
        }

        @Override
        public void x0(g1.a_2 eventTime, i1 mediaMetadata) {
            f1.j(this, eventTime, mediaMetadata);
        }

        @Override
        public void A(g1.a_2 eventTime, Object output, long renderTimeMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onSourceInfoRefreshed(t, output, renderTimeMs);
            }
        }

        @Override
        public void z(g1.a_2 eventTime, com.google.android.exoplayer2.q2.a_2 metadata) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onMetadata(t, metadata);
            }
        }

        @Override
        public void o(g1.a_2 eventTime, d_2 counters) {
            // Stored before the listener check. getStreamStatistics reads the frame counts from
            // it.
            videoDecoderCounters = counters;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioDecoderCounters(t, counters);
            }
        }

        @Override
        public void W(r1 player, g1.b_2 events) {
            f1.h(this, player, events);
        }

        @Override
        public void T(g1.a_2 eventTime, Format format, com.google.android.exoplayer2.l2.g decoderReuseEvaluation) {
            // Stored before the listener check so getStreamStatistics sees it.
            videoFormat = format;
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoInputFormatChanged(t, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void X(g1.a_2 eventTime, List<com.google.android.exoplayer2.q2.a_2> cues) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onCues(t, cues);
            }
        }

        @Override
        public void L(g1.a_2 eventTime, String decoderName) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoDecoderReleased(t, decoderName);
            }
        }

        @Override
        public void H(g1.a_2 eventTime, String decoderName) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioDecoderReleased(t, decoderName);
            }
        }

        @Override
        public void f0(boolean isLoading) {
            for (Player.EventListener l : playerListeners) {
                l.onLoadingChanged(isLoading);
            }
        }

        @Override
        public void k(boolean playWhenReady, int playbackState) {
            // The state comes from the player itself rather than from the argument.
            setPlayerState(playWhenReady, getPlaybackState());
        }

        @Override
        public void q(g1.a_2 eventTime, Exception audioSinkError) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioSinkError(t, audioSinkError);
            }
        }

        @Override
        public void G(g1.a_2 eventTime, int repeatMode) {
            f1.m(this, eventTime, repeatMode);
        }

        @Override
        @Deprecated
        public void N(g2 timeline, Object manifest, int reason) {
            s1.q(this, timeline, manifest, reason);
        }

        @Override
        public void G0(g1.a_2 eventTime, long elapsedMs) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onSeekStarted(t, elapsedMs);
            }
        }

        @Override
        public void i0(g1.a_2 eventTime, int reason) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onTimelineChanged(t, reason);
            }
        }

        @Override
        public void U(g1.a_2 eventTime) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onSeekProcessed(t);
            }
        }

        @Override
        @Deprecated
        public void g0() {
            s1.n(this);
        }

        @Override
        @Deprecated
        public void c0(g1.a_2 eventTime, int state) {
            f1.l(this, eventTime, state);
        }

        @Override
        public void K0(com.google.android.exoplayer2.m2.b_2 deviceInfo) {
            com.google.android.exoplayer2.m2.c_2.a(this, deviceInfo);
        }

        @Override
        public void k0(r1.b_2 p0) {
            s1.a(this, p0);
        }

        @Override
        public void w(List<com.google.android.exoplayer2.q2.a_2> cues) {

        }

        @Override
        public void t0(g1.a_2 p0) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(p0);
            for (AnalyticsListener listener : adListeners) {
                listener.onVideoDisabled(t);
            }
        }

        @Override
        public void s0(g1.a_2 p0, q1 p1) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(p0);
            for (AnalyticsListener listener : adListeners) {
                listener.onPlaybackParametersChanged(t);
            }
        }

        @Override
        @Deprecated
        public void r0(g1.a_2 p0, String p1, long p2) {
            f1.p(this, p0, p1, p2);
        }

        @Override
        public void L0(int p0, boolean p1) {
            com.google.android.exoplayer2.m2.c_2.b(this, p0, p1);
        }

        @Override
        public void M(g1.a_2 eventTime, int state) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onDrmSessionAcquired(t, state);
            }
        }

        @Override
        public void m(g1.a_2 eventTime, int width, int height) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onSurfaceSizeChanged(t, width, height);
            }
        }

        @Override
        public void o0(g1.a_2 eventTime, int value) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onAudioSessionIdChanged(t, value);
            }
        }

        @Override
        public void a0(g1.a_2 eventTime, boolean isLoading) {
            if (adListeners.isEmpty()) {
                return;
            }
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onLoadingChanged(t, isLoading);
            }
        }

        @Override
        public void I0(g1.a_2 eventTime, x0 error) {
            if (adListeners.isEmpty()) {
                return;
            }
            // Checked quietly because onPlayerError already logs the same error.
            if (isReleaseTimeoutError(error, true)) {
                return;
            }
            final x0 translatedError = translateError(error);
            final AnalyticsListener.EventTime t = buildEventTime(eventTime);
            for (AnalyticsListener listener : adListeners) {
                listener.onPlayerError(t, translatedError);
            }
        }

        @Override
        @Deprecated
        public void p0(g1.a_2 eventTime, Format format) {
            f1.b(this, eventTime, format);
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            s1.j(this, playWhenReady, playbackState);
        }

        @Override
        @Deprecated
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            com.google.android.exoplayer2.x2.v.b(this, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }
}
