package tv.caldalin.smlexoplayer.live;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.d2;
import com.google.android.exoplayer2.n2.b0;
import com.google.android.exoplayer2.n2.z;
import com.google.android.exoplayer2.o2.x;
import com.google.android.exoplayer2.o2.y;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.s2.e0;
import com.google.android.exoplayer2.s2.i0;
import com.google.android.exoplayer2.s2.q0;
import com.google.android.exoplayer2.s2.r0;
import com.google.android.exoplayer2.s2.y0;
import com.google.android.exoplayer2.s2.z0;
import com.google.android.exoplayer2.v2.c0;
import com.google.android.exoplayer2.v2.d0;
import com.google.android.exoplayer2.v2.h0;
import com.google.android.exoplayer2.v2.n;
import com.google.android.exoplayer2.v2.q;
import com.google.android.exoplayer2.w2.p0;
import tv.caldalin.smlexoplayer.time.Clock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Media period for a live stream whose position follows the injected clock. Seeks, load retries
 * and timestamp jumps all move playback back to the live position, and the published seek map has
 * no duration and cannot be seeked.
 */
public final class MulticastMediaPeriod implements e0, com.google.android.exoplayer2.o2.l,
        d0.b_2<MulticastMediaPeriod.ExtractingLoadable>, d0.f, q0.d_2 {

    /** package */ interface SeekMapListener {
        void onSeekMapChanged(long durationUs, boolean isSeekable);
    }

    /**
     * Largest timestamp jump allowed between consecutive samples of one audio or video track
     * before playback resyncs to the live position.
     */
    private static final long MAX_DRIFT_US = s0.c(5000);

    private final Uri uri;
    private final n dataSource;

    private final b0 drmSessionManager;
    private final z.a_2 drmEventDispatcher;
    private final c0 loadErrorHandlingPolicy;
    private final i0.a_2 eventDispatcher;
    private final SeekMapListener seekMapListener;
    private final com.google.android.exoplayer2.v2.e_2 allocator;
    private final String customCacheKey;
    private final long continueLoadingOffset;
    private final Clock clock;

    private final d0 loader;
    private final com.google.android.exoplayer2.o2.j extractor;
    private final com.google.android.exoplayer2.w2.k loadCondition;

    private final Runnable maybeFinishPrepareRunnable;
    private final Runnable continueLoadingRunnable;

    private final Handler handler;

    private int[] trackIds;
    private q0[] sampleQueues;
    private TrackState trackState;
    private long[] lastSampleTimesUs;

    private e0.a_2 callback;
    private long pendingResetPositionUs;
    private long seekPositionUs;
    private boolean pendingKeyframeSeek;
    private boolean pendingReset;
    private boolean seekPending;
    private boolean loadingFinished;
    private boolean released;
    private long loadDeadlineMs;
    private boolean tracksPrepared;
    private boolean prepared;
    private boolean hasTransferListener;
    private boolean hasAudioOrVideoTrack;
    private int enabledTrackCount;
    private boolean hasInitialSelection;
    private int queuedSampleCount;

    public MulticastMediaPeriod(Uri uri, n dataSource, com.google.android.exoplayer2.o2.j extractor,
                                b0 drmSessionManager,
                                z.a_2 drmEventDispatcher, c0 loadErrorHandlingPolicy,
                                i0.a_2 eventDispatcher, SeekMapListener seekMapListener,
                                com.google.android.exoplayer2.v2.e_2 allocator, String customCacheKey,
                                int continueLoadingOffset, Clock clock) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.drmSessionManager = drmSessionManager;
        this.drmEventDispatcher = drmEventDispatcher;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.eventDispatcher = eventDispatcher;
        this.seekMapListener = seekMapListener;
        this.allocator = allocator;
        this.customCacheKey = customCacheKey;
        this.continueLoadingOffset = continueLoadingOffset;
        this.clock = clock;
        loader = new d0("Loader:MulticastMediaPeriod");
        this.extractor = extractor;
        loadCondition = new com.google.android.exoplayer2.w2.k();
        maybeFinishPrepareRunnable = this::maybeFinishPrepare;
        // Checks released because this runs from a handler post that may arrive after release().
        continueLoadingRunnable = () -> {
            if (!released) {
                com.google.android.exoplayer2.w2.g.e(callback).n(this);
            }
        };
        handler = p0.y();
        trackIds = new int[0];
        sampleQueues = new q0[0];
        lastSampleTimesUs = new long[0];
        // The first load starts at the live position, not at zero.
        pendingResetPositionUs = getNowUs();
    }

    /**
     * Drift check for audio and video tracks only. If a sample's timestamp differs from the
     * previous sample on the same track by more than MAX_DRIFT_US, the whole period restarts at
     * the live position. The early return skips recording the jumped timestamp, so after the reset
     * every track starts again from the unset marker.
     */
    private void onSampleTimestamp(int trackId, long sampleTimeUs) {
        if (getTrackState().audioOrVideoFlags[trackId] && lastSampleTimesUs[trackId] != -9223372036854775807L) {
            if (Math.abs(sampleTimeUs - lastSampleTimesUs[trackId]) > MAX_DRIFT_US) {
                pendingResetPositionUs = getNowUs();
                pendingReset = false;
                // seekPending makes u() report the new position once fresh samples arrive.
                seekPending = true;
                seekPositionUs = pendingResetPositionUs;
                queuedSampleCount = 0;
                for (q0 sampleQueue : sampleQueues) {
                    sampleQueue.U();
                }
                Arrays.fill(lastSampleTimesUs, -9223372036854775807L);
                loader.f();
                com.google.android.exoplayer2.w2.g.e(callback).n(this);
                return;
            }
        }
        lastSampleTimesUs[trackId] = sampleTimeUs;
    }

    /**
     * Runs on a retryable load error. Before tracks are prepared, or while a seek is already in
     * progress, the same loadable restarts from byte 0 at the current live time and returns true.
     * Otherwise it only sets pendingReset and returns false. The reset then happens later in
     * restartSeekIfNeeded, once an audio or video track runs out of samples.
     */
    private boolean startLoadable(ExtractingLoadable loadable, int finishedQueueSize) {
        if (!tracksPrepared || isSeekInProgress()) {
            // No discontinuity is reported before tracks are prepared, because nothing has been
            // read yet.
            seekPending = tracksPrepared;
            seekPositionUs = getNowUs();
            queuedSampleCount = 0;
            for (q0 sampleQueue : sampleQueues) {
                sampleQueue.U();
            }
            loadable.resetLoadPosition(0, seekPositionUs);
            return true;
        } else {
            pendingReset = true;
            return false;
        }
    }

    private int getBufferedSampleCount() {
        int bufferedSampleCount = 0;
        for (q0 sampleQueue : sampleQueues) {
            bufferedSampleCount += sampleQueue.F();
        }
        return bufferedSampleCount;
    }

    private long getLargestBufferedTimeUs() {
        long largestBufferedTimeUs = Long.MIN_VALUE;
        for (q0 sampleQueue : sampleQueues) {
            largestBufferedTimeUs = Math.max(largestBufferedTimeUs, sampleQueue.y());
        }
        return largestBufferedTimeUs;
    }

    private TrackState getTrackState() {
        return com.google.android.exoplayer2.w2.g.e(trackState);
    }

    // Live position: 1.5 s behind the clock.
    private long getNowUs() {
        return s0.c(clock.now() - 1500);
    }

    private boolean hasPendingReset() {
        return pendingResetPositionUs != -9223372036854775807L;
    }

    /**
     * Never ready during a seek. Otherwise the track counts as ready while the load loop's
     * deadline has not passed, even with an empty queue. The loop pushes that deadline 500 ms
     * ahead on every extractor step.
     */
    private boolean isTrackReady(int index) {
        return !isSeekInProgress()
                && (loadDeadlineMs != -9223372036854775807L
                && SystemClock.elapsedRealtime() < loadDeadlineMs
                || sampleQueues[index].J(loadingFinished));
    }

    /**
     * Posted from w(), g() and l(), so any of them may be the last condition to arrive. It
     * finishes only once, after l() and g() have both run and every sample queue has a format.
     * Until then trackState is null and getTrackState() must not be called.
     */
    private void maybeFinishPrepare() {
        if (released || tracksPrepared || !prepared || !hasTransferListener) {
            return;
        }
        for (q0 sampleQueue : sampleQueues) {
            if (sampleQueue.E() == null) {
                return;
            }
        }
        loadCondition.c();
        int trackGroupCount = sampleQueues.length;
        y0[] trackArray = new y0[trackGroupCount];
        boolean[] audioOrVideoFlags = new boolean[trackGroupCount];
        boolean[] videoFlags = new boolean[trackGroupCount];
        boolean[] audioFlags = new boolean[trackGroupCount];

        for (int i = 0; i < trackGroupCount; i++) {
            Format trackFormat = sampleQueues[i].E();
            String mimeType = trackFormat.sampleMimeType;
            boolean isVideo = com.google.android.exoplayer2.w2.z.p(mimeType);
            boolean isAudio = com.google.android.exoplayer2.w2.z.s(mimeType);
            videoFlags[i] = isVideo;
            audioFlags[i] = isAudio;
            boolean audioOrVideo = isVideo || isAudio;
            audioOrVideoFlags[i] = audioOrVideo;
            hasAudioOrVideoTrack |= audioOrVideo;
            Format exposedFormat = trackFormat.copyWithExoMediaCryptoType(drmSessionManager.d(trackFormat));
            trackArray[i] = new y0(exposedFormat);
        }

        // trackState must be set before tracksPrepared and before the callback, because both the
        // callback and later calls read it.
        trackState = new TrackState(new z0(trackArray), audioOrVideoFlags, videoFlags, audioFlags);
        tracksPrepared = true;
        seekMapListener.onSeekMapChanged(-9223372036854775807L, false);
        com.google.android.exoplayer2.w2.g.e(callback).m(this);
    }

    private void maybeNotifyFormat(int trackIndex) {
        TrackState trackState = getTrackState();
        boolean[] formatNotified = trackState.formatNotified;

        if (!formatNotified[trackIndex]) {
            Format format = trackState.tracks.d(trackIndex).d(0);
            eventDispatcher.c(com.google.android.exoplayer2.w2.z.l(format.sampleMimeType), format, 0, null,
                    seekPositionUs);
            formatNotified[trackIndex] = true;
        }
    }

    /**
     * Only acts on a reset deferred by startLoadable. It fires when an audio or video track has
     * nothing to read, and jumps every queue to the live position.
     */
    private void restartSeekIfNeeded(int trackIndex) {
        boolean[] audioOrVideoFlags = getTrackState().audioOrVideoFlags;

        if (pendingReset && audioOrVideoFlags[trackIndex] && !sampleQueues[trackIndex].J(false)) {
            pendingResetPositionUs = getNowUs();
            pendingReset = false;
            seekPending = true;
            seekPositionUs = pendingResetPositionUs;
            queuedSampleCount = 0;

            for (q0 sampleQueue : sampleQueues) {
                sampleQueue.U();
            }

            com.google.android.exoplayer2.w2.g.e(callback).n(this);
        }
    }

    private void maybeThrowLoadError() {
        loader.k(loadErrorHandlingPolicy.d(7));
    }

    // Results: -3 nothing read, -4 buffer read. Flag 2 requires a format.
    private int readSample(int track, FormatHolder formatHolder, com.google.android.exoplayer2.l2.f buffer,
                           int readFlags) {
        if (isSeekInProgress()) {
            return -3;
        } else {
            maybeNotifyFormat(track);

            // With both audio and video first selected, video reads that demand a format get
            // nothing until audio has delivered a sample.
            if (pendingKeyframeSeek && (readFlags & 2) != 0 && getTrackState().videoFlags[track]) {
                return -3;
            }

            int result = sampleQueues[track].R(formatHolder, buffer, readFlags, loadingFinished);

            // An empty read can trigger the deferred reset, and only a buffer read feeds the drift
            // check.
            if (result == -3) {
                restartSeekIfNeeded(track);
            } else if (result == -4) {
                onSampleTimestamp(track, buffer.f);
            }

            // The alignment below happens once: on the first audio buffer read without flag 2
            // while pendingKeyframeSeek is set.
            if (!pendingKeyframeSeek || result == -3
                    || !getTrackState().audioFlags[track] || (readFlags & 2) != 0) {
                return result;
            }

            // Other queues are cut 50000 below the audio queue's largest timestamp. For example,
            // 10_000_000 makes them use 9_950_000.
            long largestQueuedTimestampUs = sampleQueues[track].x();

            for (int i = 0; i < sampleQueues.length; i++) {
                if (i != track) {
                    sampleQueues[i].p(largestQueuedTimestampUs - 50000, true, false);
                }
            }

            pendingKeyframeSeek = false;
            return result;
        }
    }

    private int skipSamples(int track, long timeUs) {
        if (isSeekInProgress()) {
            return 0;
        } else {
            maybeNotifyFormat(track);
            int skipCount;
            q0 sampleQueue = sampleQueues[track];
            skipCount = sampleQueue.D(timeUs, loadingFinished);
            sampleQueue.d0(skipCount);
            // Skipping nothing is treated like an empty read and may trigger the deferred reset.
            if (skipCount == 0) {
                restartSeekIfNeeded(track);
            }

            return skipCount;
        }
    }

    /**
     * Each call builds a new loadable. A pending reset position is handed to it and then cleared,
     * so isSeekInProgress() may become false here.
     */
    private void startLoading() {
        extractor.d(this);
        // The old deadline is dropped so readiness does not rely on it until the new load loop
        // sets its own.
        loadDeadlineMs = -9223372036854775807L;
        ExtractingLoadable loadable = new ExtractingLoadable(
                uri, dataSource, extractor, loadCondition);

        if (hasPendingReset()) {
            loadable.resetLoadPosition(0, pendingResetPositionUs);
            pendingResetPositionUs = -9223372036854775807L;
        }

        // Snapshot used by u() and by the error handler to detect new samples since this load
        // began.
        queuedSampleCount = getBufferedSampleCount();
        long loadDurationMs = loader.n(loadable, this, loadErrorHandlingPolicy.d(7));
        q dataSpec = loadable.dataSpec;
        eventDispatcher.u(new com.google.android.exoplayer2.s2.z(loadable.loadId, dataSpec, loadDurationMs), 1,
                -1, null, 0, null, loadable.seekTimeUs,
                -9223372036854775807L);
    }

    private boolean isSeekInProgress() {
        return seekPending || hasPendingReset();
    }

    /**
     * Load canceled. Unless released, queues are emptied and loading continues if any track is
     * enabled.
     */
    @Override
    public void s(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        h0 statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.s2.z loadEventInfo = new com.google.android.exoplayer2.s2.z(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.w(),
                statsDataSource.x(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.g());
        loadErrorHandlingPolicy.b(extractingLoadable.loadId);
        eventDispatcher.l(
                loadEventInfo,
                1,
                -1,
                /* trackFormat= */ null,
                0,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                -9223372036854775807L);

        if (!released) {
            for (q0 trackSampler : sampleQueues) {
                trackSampler.U();
            }
            if (enabledTrackCount > 0) {
                com.google.android.exoplayer2.w2.g.e(callback).n(this);
            }
        }
    }

    @Override
    public void p(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs) {
        h0 statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.s2.z loadEventInfo = new com.google.android.exoplayer2.s2.z(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.w(),
                statsDataSource.x(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.g());
        loadErrorHandlingPolicy.b(extractingLoadable.loadId);
        eventDispatcher.o(
                loadEventInfo,
                1,
                -1,
                /* trackFormat= */ null,
                0,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                -9223372036854775807L);
        // After this, e() returns Long.MIN_VALUE, and h() refuses to load again until a seek
        // clears the flag.
        loadingFinished = true;
        com.google.android.exoplayer2.w2.g.e(callback).n(this);
    }

    @Override
    public d0.c_2 m(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs,
                    IOException error, int errorCount) {
        h0 statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.s2.z loadEventInfo = new com.google.android.exoplayer2.s2.z(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.w(),
                statsDataSource.x(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.g());
        com.google.android.exoplayer2.s2.c0 mediaLoadData =
                new com.google.android.exoplayer2.s2.c0(
                        1,
                        -1,
                        /* trackFormat= */ null,
                        0,
                        /* trackSelectionData= */ null,
                        s0.d(extractingLoadable.seekTimeUs),
                        -9223372036854775807L);
        c0.a_2 loadErrorInfo =
                new c0.a_2(loadEventInfo, mediaLoadData, error, errorCount);
        long retryDelayMs = loadErrorHandlingPolicy.c(loadErrorInfo);
        d0.c_2 loadErrorAction;

        // The unset marker from the policy means no retry.
        if (retryDelayMs == -9223372036854775807L) {
            loadErrorAction = d0.f;
        } else {
            int finishedQueueSize = getBufferedSampleCount();
            // Progress means more samples are buffered now than when this load started.
            boolean madeProgressSinceLastAttempt = finishedQueueSize > queuedSampleCount;
            boolean reseted = startLoadable(extractingLoadable, finishedQueueSize);

            if (reseted) {
                loadErrorAction = d0.h(madeProgressSinceLastAttempt, retryDelayMs);
            } else {
                loadErrorAction = d0.e;
            }
        }

        // Any action other than retry counts as canceled, and the policy is told the load is done.
        boolean wasCanceled = !loadErrorAction.c();
        eventDispatcher.q(
                loadEventInfo,
                1,
                -1,
                /* trackFormat= */ null,
                0,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                -9223372036854775807L,
                error,
                wasCanceled);
        if (wasCanceled) {
            loadErrorHandlingPolicy.b(extractingLoadable.loadId);
        }

        return loadErrorAction;
    }

    /**
     * Sample queues are released only if tracks were prepared. Removing handler messages and
     * setting released stops posted prepare and continue-loading runnables from reaching the
     * callback.
     */
    public void release() {
        if (tracksPrepared) {
            for (q0 sampleQueue : sampleQueues) {
                sampleQueue.Q();
            }
        }
        loader.m(this);
        handler.removeCallbacksAndMessages(null);
        callback = null;
        released = true;
    }

    @Override
    public boolean a() {
        return loader.j() && loadCondition.d();
    }

    /**
     * Returns the existing queue for a repeated id. Otherwise a new queue is appended, and
     * trackIds and sampleQueues keep the same index order.
     */
    @Override
    public com.google.android.exoplayer2.o2.b0 c(int id, int type) {
        for (int i = 0; i < sampleQueues.length; i++) {
            if (trackIds[i] == id) {
                return sampleQueues[i];
            }
        }

        q0 sampleQueue = q0
                .j(allocator, handler.getLooper(), drmSessionManager, drmEventDispatcher);
        sampleQueue.c0(this);
        int trackCount = trackIds.length + 1;
        trackIds = Arrays.copyOf(trackIds, trackCount);
        trackIds[trackCount - 1] = id;
        q0[] sampleQueues = Arrays.copyOf(this.sampleQueues, trackCount);
        sampleQueues[trackCount - 1] = sampleQueue;
        p0.l(sampleQueues);
        this.sampleQueues = sampleQueues;
        return sampleQueue;
    }

    /**
     * Always 0, whatever position and parameters are passed.
     */
    @Override
    public long d(long positionUs, d2 seekParameters) {
        return 0;
    }

    /**
     * Buffered position: Long.MIN_VALUE once loading finished, and the reset target while a reset
     * is pending. Otherwise it is the smallest largest-timestamp among audio and video queues for
     * which I() is false. For example, video at 2_000_000 and audio at 1_800_000 give 1_800_000.
     * The fallback is the largest over all queues, then seekPositionUs if nothing is buffered.
     */
    @Override
    public long e() {
        boolean[] audioOrVideoFlags = getTrackState().audioOrVideoFlags;
        if (loadingFinished) {
            return Long.MIN_VALUE;
        } else if (hasPendingReset()) {
            return pendingResetPositionUs;
        } else {
            long largestQueuedTimestampUs = Long.MAX_VALUE;
            if (hasAudioOrVideoTrack) {
                for (int i = 0; i < sampleQueues.length; i++) {
                    if (audioOrVideoFlags[i] && !sampleQueues[i].I()) {
                        largestQueuedTimestampUs = Math.min(largestQueuedTimestampUs, sampleQueues[i].y());
                    }
                }
            }

            if (largestQueuedTimestampUs == Long.MAX_VALUE) {
                largestQueuedTimestampUs = getLargestBufferedTimeUs();
            }

            return largestQueuedTimestampUs == Long.MIN_VALUE
                    ? seekPositionUs : largestQueuedTimestampUs;
        }
    }

    @Override
    public long f() {
        return enabledTrackCount == 0 ? Long.MIN_VALUE : e();
    }

    @Override
    public void w(Format format) {
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public void g(y transferListener) {
        hasTransferListener = transferListener != null;
        handler.post(maybeFinishPrepareRunnable);
    }

    /**
     * Refuses while a reset is deferred, after loading finished, or when tracks are prepared but
     * none are enabled.
     */
    @Override
    public boolean h(long positionUs) {
        if (loadingFinished || loader.i() || pendingReset || (tracksPrepared && enabledTrackCount == 0)) {
            return false;
        } else {
            boolean continued = loadCondition.e();

            if (!loader.j()) {
                startLoading();
                continued = true;
            }

            return continued;
        }
    }

    @Override
    public void i(long positionUs) {
    }

    /**
     * Tracks are disabled first, then new ones enabled. Each enabled track maps to the sample
     * queue with the same index.
     */
    @Override
    public long j(com.google.android.exoplayer2.u2.h[] selections, boolean[] mayRetainStreamFlags, r0[] streams,
                  boolean[] streamResetFlags, long positionUs) {
        TrackState trackState = getTrackState();
        z0 trackGroups = trackState.tracks;
        boolean[] trackEnabledStates = trackState.streamEnabled;
        int oldEnabledTrackCount = enabledTrackCount;

        for (int i = 0; i < selections.length; i++) {
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                int track = ((SampleStreamImpl) streams[i]).trackIndex;
                com.google.android.exoplayer2.w2.g.g(trackEnabledStates[track]);
                enabledTrackCount--;
                trackEnabledStates[track] = false;
                streams[i] = null;
            }
        }

        // Re-enabling after every track was off needs a seek. Otherwise a seek is needed if a new
        // track's queue cannot seek to positionUs and B() is non-zero.
        boolean seekRequired = hasInitialSelection && oldEnabledTrackCount == 0;
        boolean haveVideo = false;
        boolean haveAudio = false;

        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                com.google.android.exoplayer2.u2.h selection = selections[i];
                com.google.android.exoplayer2.w2.g.g(selection.j() == 1);
                com.google.android.exoplayer2.w2.g.g(selection.n(0) == 0);
                int track = trackGroups.e(selection.c());
                com.google.android.exoplayer2.w2.g.g(!trackEnabledStates[track]);
                enabledTrackCount++;
                trackEnabledStates[track] = true;
                streams[i] = new SampleStreamImpl(track);
                streamResetFlags[i] = true;
                if (!seekRequired) {
                    q0 sampleQueue = sampleQueues[track];
                    seekRequired = !sampleQueue.Y(positionUs, true)
                            && sampleQueue.B() != 0;
                }

                haveVideo |= trackState.videoFlags[track];
                haveAudio |= trackState.audioFlags[track];
            }
        }

        // With no track enabled, seeks and deferred resets are dropped and loading stops or queues
        // are emptied.
        if (enabledTrackCount == 0) {
            pendingReset = false;
            seekPending = false;

            if (loader.j()) {
                for (q0 sampleQueue : sampleQueues) {
                    sampleQueue.q();
                }
                loader.f();
            } else {
                for (q0 sampleQueue : sampleQueues) {
                    sampleQueue.U();
                }
            }
        } else if (seekRequired) {
            positionUs = t(positionUs);

            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }

        // Keyframe alignment is decided only on the first selection, and only when both video and
        // audio are selected.
        if (!hasInitialSelection) {
            pendingKeyframeSeek = haveVideo && haveAudio;
        }

        hasInitialSelection = true;
        return positionUs;
    }

    @Override
    public z0 k() {
        return getTrackState().tracks;
    }

    @Override
    public void l() {
        prepared = true;
        // Sized to the sample queues that exist at this moment, all set to the unset marker.
        lastSampleTimesUs = new long[sampleQueues.length];
        Arrays.fill(lastSampleTimesUs, -9223372036854775807L);
        handler.post(maybeFinishPrepareRunnable);
    }

    /**
     * Loading starts right away, before tracks are known, at the live position set in the
     * constructor.
     */
    @Override
    public void v(e0.a_2 callback, long positionUs) {
        this.callback = callback;
        loadCondition.e();
        startLoading();
    }

    @Override
    public void n() {
        for (q0 sampleQueue : sampleQueues) {
            sampleQueue.S();
        }
        extractor.a();
    }

    @Override
    public boolean o() {
        return com.google.android.exoplayer2.s2.d0.a(this);
    }

    @Override
    public void q() {
        maybeThrowLoadError();
    }

    @Override
    public void r(long positionUs, boolean toKeyframe) {
        if (!hasPendingReset()) {
            boolean[] trackEnabledStates = getTrackState().streamEnabled;
            int trackCount = sampleQueues.length;

            for (int i = 0; i < trackCount; i++) {
                sampleQueues[i].p(positionUs, toKeyframe, trackEnabledStates[i]);
            }
        }
    }

    /**
     * Positions ahead of the live position, or more than s0.c(1000) behind it, snap to the live
     * position. With getNowUs's 1500 meaning 1.5 s, that is 1 s.
     */
    @Override
    public long t(long positionUs) {
        long nowUs = getNowUs();
        if (positionUs > nowUs || nowUs - positionUs > s0.c(1000)) {
            positionUs = nowUs;
        }

        seekPending = false;
        seekPositionUs = positionUs;

        // A reset not yet handed to a loader only moves its target.
        if (hasPendingReset()) {
            pendingResetPositionUs = positionUs;
            return positionUs;
        } else {
            // Clearing the timestamps keeps the drift check from firing on the jump this seek
            // causes.
            Arrays.fill(lastSampleTimesUs, -9223372036854775807L);
            pendingReset = false;
            pendingResetPositionUs = positionUs;
            loadingFinished = false;
            if (loader.j()) {
                for (q0 sampleQueue : sampleQueues) {
                    sampleQueue.q();
                }
                loader.f();
            } else {
                loader.g();
                for (q0 sampleQueue : sampleQueues) {
                    sampleQueue.U();
                }
            }

            return positionUs;
        }
    }

    /**
     * Reports the seek position at most once per seek, and only after loading finished or more
     * samples are buffered than at load start.
     */
    @Override
    public long u() {
        if (!seekPending || !loadingFinished && getBufferedSampleCount() <= queuedSampleCount) {
            return -9223372036854775807L;
        } else {
            seekPending = false;
            return seekPositionUs;
        }
    }

    /**
     * All arrays are indexed like sampleQueues. streamEnabled and formatNotified change during
     * playback, and the rest stay fixed.
     */
    private static final class TrackState {

        public final z0 tracks;
        public final boolean[] audioOrVideoFlags;
        public final boolean[] videoFlags;
        public final boolean[] audioFlags;
        public final boolean[] streamEnabled;
        public final boolean[] formatNotified;

        public TrackState(z0 tracks, boolean[] audioOrVideoFlags, boolean[] videoFlags, boolean[] audioFlags) {
            this.tracks = tracks;
            this.audioOrVideoFlags = audioOrVideoFlags;
            this.videoFlags = videoFlags;
            this.audioFlags = audioFlags;
            this.streamEnabled = new boolean[tracks.b];
            this.formatNotified = new boolean[tracks.b];
        }

    }

    /**
     * Loads the single URI in a loop, reopening the source after each extractor reposition, until
     * canceled.
     */
    final class ExtractingLoadable implements d0.e_2 {

        private final Uri uri;
        private final h0 statsDataSource;
        private final com.google.android.exoplayer2.o2.j extractor;
        private final com.google.android.exoplayer2.w2.k loadCondition;
        private final x positionHolder;

        private volatile boolean loadCanceled;
        private boolean needsExtractorInit;
        private q dataSpec;
        private long seekTimeUs;
        private long contentLengthBytes;
        private final long loadId;

        public ExtractingLoadable(
                Uri uri, n dataSource, com.google.android.exoplayer2.o2.j extractor,
                com.google.android.exoplayer2.w2.k loadCondition) {
            this.uri = uri;
            this.statsDataSource = new h0(dataSource);
            this.extractor = extractor;
            this.loadCondition = loadCondition;
            positionHolder = new x();
            needsExtractorInit = true;
            contentLengthBytes = -1L;
            loadId = com.google.android.exoplayer2.s2.z.a();
            dataSpec = buildDataSpec(positionHolder.a);
        }

        @Override
        public void c() {
            loadCanceled = true;
        }

        @Override
        public void a() throws IOException {
            // Extractor results: 0 continue, 1 seek to the position holder.
            int result = 0;

            while (result == 0 && !loadCanceled) {
                com.google.android.exoplayer2.o2.k input = null;
                try {
                    long position = positionHolder.a;
                    dataSpec = buildDataSpec(position);
                    long length = statsDataSource.j(dataSpec);
                    contentLengthBytes = length;
                    // -1 means unknown length. Otherwise the end is absolute: opening at 1000 with
                    // 5000 bytes left gives 6000.
                    if (length != -1L) {
                        contentLengthBytes = length + position;
                    }
                    input = new com.google.android.exoplayer2.o2.g(statsDataSource, position, contentLengthBytes);

                    // Runs on the first open after construction or after resetLoadPosition, with
                    // the seek time as the start.
                    if (needsExtractorInit) {
                        extractor.b(position, seekTimeUs);
                        needsExtractorInit = false;
                    }

                    while (result == 0 && !loadCanceled) {
                        loadDeadlineMs = SystemClock.elapsedRealtime() + 500;

                        try {
                            loadCondition.a();
                        } catch (InterruptedException ex) {
                            throw new InterruptedIOException();
                        }

                        result = extractor.h(input, positionHolder);

                        // Each time input advances continueLoadingOffset bytes past the last mark,
                        // the player is asked to continue loading.
                        if (input.v() > position + continueLoadingOffset) {
                            position = input.v();
                            loadCondition.c();
                            handler.post(continueLoadingRunnable);
                        }
                    }
                } finally {
                    // Result 1 means the extractor already set positionHolder, so the loop reopens
                    // there. Any other exit stores the current input position so a retry resumes
                    // from it. The source is closed on every pass.
                    if (result == 1) {
                        result = 0;
                    } else if (input != null) {
                        positionHolder.a = input.v();
                    }

                    p0.o(statsDataSource);
                }
            }
        }

        private q buildDataSpec(long position) {
            q.b_2 builder = new q.b_2();
            builder.i(uri);
            builder.h(position);
            builder.f(customCacheKey);
            return builder.a();
        }

        /**
         * Makes the next open start at position and reinitialize the extractor with timeUs.
         */
        private void resetLoadPosition(long position, long timeUs) {
            positionHolder.a = position;
            seekTimeUs = timeUs;
            needsExtractorInit = true;
        }

    }

    private final class SampleStreamImpl implements r0 {

        private final int trackIndex;

        public SampleStreamImpl(int trackIndex) {
            this.trackIndex = trackIndex;
        }

        @Override
        public boolean g() {
            return isTrackReady(trackIndex);
        }

        @Override
        public void b() {
            maybeThrowLoadError();
        }

        @Override
        public int c(FormatHolder formatHolder, com.google.android.exoplayer2.l2.f buffer, int readFlags) {
            return readSample(trackIndex, formatHolder, buffer, readFlags);
        }

        @Override
        public int l(long positionUs) {
            return skipSamples(trackIndex, positionUs);
        }

    }

}
