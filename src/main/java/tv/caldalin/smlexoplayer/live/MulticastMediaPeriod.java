/*
 * Plays a continuous live stream by running one extractor over a data source and keeping playback
 * pinned near a clock-derived live position. prepare() starts an ExtractingLoadable on the Loader
 * thread, the extractor creates one SampleQueue per track through track(), and once endTracks(),
 * seekMap() and every queue's format have arrived, maybeFinishPrepare() builds the TrackState and
 * reports onPrepared. The loading thread blocks on loadCondition before each extractor read and
 * pauses after each continueLoadingOffset bytes until the player's continueLoading() reopens it.
 * Player reads go through SampleStreamImpl into readSample() and skipSamples(), which can reset
 * every queue back to the live position. The flags pendingResetPositionUs, pendingReset and
 * seekPending are shared by seeks, load errors and reads to coordinate these resets.
 */
package tv.caldalin.smlexoplayer.live;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;
import tv.caldalin.smlexoplayer.time.Clock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Acts as the player's MediaPeriod, as the extractor's output, and as the Loader's callback for
 * its single loadable, so load events, extractor output and player calls all meet in this one
 * object's state.
 */
public final class MulticastMediaPeriod implements MediaPeriod, com.google.android.exoplayer2.extractor.ExtractorOutput,
        Loader.Callback<MulticastMediaPeriod.ExtractingLoadable>, Loader.ReleaseCallback, SampleQueue.UpstreamFormatChangedListener {

    /** package */ interface SeekMapListener {
        /**
         * Called only from maybeFinishPrepare(), and always with C.TIME_UNSET and false, so the
         * stream is reported as having unknown duration and no seeking.
         */
        void onSeekMapChanged(long durationUs, boolean isSeekable);
    }

    /**
     * A jump larger than this between consecutive buffer timestamps on an audio or video track
     * forces a reset to live; for example, 10_000_000 followed by 16_000_000 differs by 6_000_000,
     * which exceeds 5_000_000.
     */
    private static final long MAX_DRIFT_US = C.msToUs(5000);

    private final Uri uri;
    private final DataSource dataSource;

    private final DrmSessionManager drmSessionManager;
    private final DrmSessionEventListener.EventDispatcher drmEventDispatcher;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final SeekMapListener seekMapListener;
    private final com.google.android.exoplayer2.upstream.Allocator allocator;
    private final String customCacheKey;
    /**
     * Number of bytes the input may advance past its last mark before load() closes loadCondition
     * and asks the player to continue loading.
     */
    private final long continueLoadingOffset;
    /**
     * Source of the wall time in milliseconds from which getNowUs() derives the live position.
     */
    private final Clock clock;

    private final Loader loader;
    private final com.google.android.exoplayer2.extractor.Extractor extractor;
    /**
     * Gate that load() waits on before every extractor read. prepare() and continueLoading() open
     * it; load() and maybeFinishPrepare() close it; isLoading() reports false while it is closed.
     */
    private final com.google.android.exoplayer2.util.ConditionVariable loadCondition;

    private final Runnable maybeFinishPrepareRunnable;
    private final Runnable continueLoadingRunnable;

    /**
     * Bound to the looper of the constructing thread; the posted runnables and the sample queues'
     * looper all use it, so the constructor must run on a looper thread.
     */
    private final Handler handler;

    /**
     * Parallel to sampleQueues: index i holds the extractor id whose samples go to
     * sampleQueues[i], and i is the track index used everywhere else.
     */
    private int[] trackIds;
    private SampleQueue[] sampleQueues;
    private TrackState trackState;
    /**
     * Last buffer timestamp read per track, or C.TIME_UNSET after a reset so the next sample is
     * accepted without a drift check; sized only in endTracks().
     */
    private long[] lastSampleTimesUs;

    private MediaPeriod.Callback callback;
    /**
     * Target time for the next loadable, or C.TIME_UNSET when no reset waits. While it is set,
     * isSeekInProgress() is true and getBufferedPositionUs() reports this value.
     */
    private long pendingResetPositionUs;
    private long seekPositionUs;
    /**
     * Set from the first track selection only, when it holds both audio and video; cleared once
     * readSample() has aligned the other queues to video.
     */
    private boolean pendingKeyframeSeek;
    /**
     * Set when a load error could not restart the load; it blocks continueLoading() until
     * restartSeekIfNeeded() finds an audio or video queue with nothing ready.
     */
    private boolean pendingReset;
    /**
     * True when the position moved to seekPositionUs without the player asking, until
     * readDiscontinuity() reports it.
     */
    private boolean seekPending;
    private boolean loadingFinished;
    private boolean released;
    /**
     * Written by the loading thread on every read and read on the player thread by isTrackReady(),
     * hence volatile.
     */
    private volatile long loadDeadlineMs;
    private boolean tracksPrepared;
    private boolean tracksEnded;
    private boolean hasSeekMap;
    private boolean hasAudioOrVideoTrack;
    private int enabledTrackCount;
    private boolean hasInitialSelection;
    /**
     * Snapshot of getBufferedSampleCount(), compared against later counts to tell whether new
     * samples arrived.
     */
    private int queuedSampleCount;

    public MulticastMediaPeriod(Uri uri, DataSource dataSource, com.google.android.exoplayer2.extractor.Extractor extractor,
                                DrmSessionManager drmSessionManager,
                                DrmSessionEventListener.EventDispatcher drmEventDispatcher, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                MediaSourceEventListener.EventDispatcher eventDispatcher, SeekMapListener seekMapListener,
                                com.google.android.exoplayer2.upstream.Allocator allocator, String customCacheKey,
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
        loader = new Loader("Loader:MulticastMediaPeriod");
        this.extractor = extractor;
        loadCondition = new com.google.android.exoplayer2.util.ConditionVariable();
        maybeFinishPrepareRunnable = this::maybeFinishPrepare;
        // Checks released because load() posts this from the loading thread and may do so after
        // release.
        continueLoadingRunnable = () -> {
            if (!released) {
                com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onContinueLoadingRequested(this);
            }
        };
        handler = Util.createHandlerForCurrentLooper();
        trackIds = new int[0];
        sampleQueues = new SampleQueue[0];
        lastSampleTimesUs = new long[0];
        // Starting with a pending reset makes the first startLoading() begin the loadable at byte
        // 0 with the live time, and keeps tracks unready until then.
        pendingResetPositionUs = getNowUs();
    }

    /**
     * Runs after each buffer read. Non audio or video tracks only record the time. On drift, all
     * queues are cleared, the running load is cancelled and a load is requested, so the next
     * startLoading() consumes pendingResetPositionUs and restarts at the live position.
     */
    private void onSampleTimestamp(int trackId, long sampleTimeUs) {
        if (getTrackState().audioOrVideoFlags[trackId] && lastSampleTimesUs[trackId] != C.TIME_UNSET) {
            if (Math.abs(sampleTimeUs - lastSampleTimesUs[trackId]) > MAX_DRIFT_US) {
                pendingResetPositionUs = getNowUs();
                pendingReset = false;
                // seekPending makes readDiscontinuity() report the new position once fresh samples arrive.
                seekPending = true;
                seekPositionUs = pendingResetPositionUs;
                queuedSampleCount = 0;
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.reset();
                }
                Arrays.fill(lastSampleTimesUs, C.TIME_UNSET);
                // Cancelling leads to onLoadCanceled(), which clears the queues again; a new
                // loadable then starts from continueLoading() once the loader is idle.
                loader.cancelLoading();
                com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onContinueLoadingRequested(this);
                return;
            }
        }
        lastSampleTimesUs[trackId] = sampleTimeUs;
    }

    /**
     * Used by onLoadError() to decide whether a retry may rewind. Before prepare or during a seek,
     * it clears the queues and rewinds the loadable to byte 0 at the live time, returning true so
     * the same loadable is retried. seekPending is set only when tracks are prepared, so retries
     * during preparation report no discontinuity. Otherwise it sets pendingReset and returns
     * false, and the restart waits for restartSeekIfNeeded().
     */
    private boolean startLoadable(ExtractingLoadable loadable, int finishedQueueSize) {
        if (!tracksPrepared || isSeekInProgress()) {
            seekPending = tracksPrepared;
            seekPositionUs = getNowUs();
            queuedSampleCount = 0;
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }
            loadable.resetLoadPosition(0, seekPositionUs);
            return true;
        } else {
            pendingReset = true;
            return false;
        }
    }

    /**
     * Sums each queue's write index, which counts samples written since that queue's last reset.
     */
    private int getBufferedSampleCount() {
        int bufferedSampleCount = 0;
        for (SampleQueue sampleQueue : sampleQueues) {
            bufferedSampleCount += sampleQueue.getWriteIndex();
        }
        return bufferedSampleCount;
    }

    /**
     * Long.MIN_VALUE when there are no queues; getBufferedPositionUs() treats that as nothing
     * buffered.
     */
    private long getLargestBufferedTimeUs() {
        long largestBufferedTimeUs = Long.MIN_VALUE;
        for (SampleQueue sampleQueue : sampleQueues) {
            largestBufferedTimeUs = Math.max(largestBufferedTimeUs, sampleQueue.getLargestQueuedTimestampUs());
        }
        return largestBufferedTimeUs;
    }

    private TrackState getTrackState() {
        return com.google.android.exoplayer2.util.Assertions.checkNotNull(trackState);
    }

    // Live position: 1.5 s behind the clock.
    private long getNowUs() {
        // The clock value is taken in milliseconds; for example, 1_000_000 gives (1_000_000 -
        // 1500) * 1000 = 998_500_000 microseconds.
        return C.msToUs(clock.now() - 1500);
    }

    private boolean hasPendingReset() {
        return pendingResetPositionUs != C.TIME_UNSET;
    }

    /**
     * A track counts as ready while no seek is in progress and either the loader's 500 ms deadline
     * has not passed or its queue is ready. For example, a read that began at elapsed time 10_000
     * keeps the track ready until 10_500 even with an empty queue. startLoading() resets the
     * deadline to C.TIME_UNSET, so only the queue counts until the first read.
     */
    private boolean isTrackReady(int index) {
        return !isSeekInProgress()
                && (loadDeadlineMs != C.TIME_UNSET
                && SystemClock.elapsedRealtime() < loadDeadlineMs
                || sampleQueues[index].isReady(loadingFinished));
    }

    /**
     * Posted from onUpstreamFormatChanged(), seekMap() and endTracks(), so any of them may be the last condition to arrive. It
     * finishes only once, after endTracks() and seekMap() have both run and every sample queue has a format.
     * Until then trackState is null and getTrackState() must not be called.
     */
    private void maybeFinishPrepare() {
        if (released || tracksPrepared || !tracksEnded || !hasSeekMap) {
            return;
        }
        for (SampleQueue sampleQueue : sampleQueues) {
            // A queue without a format yet means a later onUpstreamFormatChanged() post will run
            // this again.
            if (sampleQueue.getUpstreamFormat() == null) {
                return;
            }
        }
        // Pauses the loader after preparation, so loading resumes only when the player calls
        // continueLoading().
        loadCondition.close();
        int trackGroupCount = sampleQueues.length;
        TrackGroup[] trackArray = new TrackGroup[trackGroupCount];
        boolean[] audioOrVideoFlags = new boolean[trackGroupCount];
        boolean[] audioFlags = new boolean[trackGroupCount];
        boolean[] videoFlags = new boolean[trackGroupCount];

        for (int i = 0; i < trackGroupCount; i++) {
            Format trackFormat = sampleQueues[i].getUpstreamFormat();
            String mimeType = trackFormat.sampleMimeType;
            boolean isAudio = com.google.android.exoplayer2.util.MimeTypes.isAudio(mimeType);
            boolean isVideo = com.google.android.exoplayer2.util.MimeTypes.isVideo(mimeType);
            audioFlags[i] = isAudio;
            videoFlags[i] = isVideo;
            boolean audioOrVideo = isAudio || isVideo;
            audioOrVideoFlags[i] = audioOrVideo;
            hasAudioOrVideoTrack |= audioOrVideo;
            // Each group holds one format carrying the crypto type the DRM session manager reports
            // for it, which is why selectTracks() accepts only index 0 of a group.
            Format exposedFormat = trackFormat.copyWithExoMediaCryptoType(drmSessionManager.getExoMediaCryptoType(trackFormat));
            trackArray[i] = new TrackGroup(exposedFormat);
        }

        trackState = new TrackState(new TrackGroupArray(trackArray), audioOrVideoFlags, audioFlags, videoFlags);
        tracksPrepared = true;
        seekMapListener.onSeekMapChanged(C.TIME_UNSET, false);
        com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onPrepared(this);
    }

    /**
     * Sends one downstreamFormatChanged event per track, on its first read or skip, timed at
     * seekPositionUs. The flag is never cleared, so later format changes are not reported from
     * here.
     */
    private void maybeNotifyFormat(int trackIndex) {
        TrackState trackState = getTrackState();
        boolean[] formatNotified = trackState.formatNotified;

        if (!formatNotified[trackIndex]) {
            Format format = trackState.tracks.get(trackIndex).getFormat(0);
            eventDispatcher.downstreamFormatChanged(com.google.android.exoplayer2.util.MimeTypes.getTrackType(format.sampleMimeType), format, C.SELECTION_REASON_UNKNOWN, null,
                    seekPositionUs);
            formatNotified[trackIndex] = true;
        }
    }

    /**
     * Acts only when a load error has set pendingReset and an audio or video queue has nothing
     * ready. It then moves the reset target to the live position, clears every queue and requests
     * loading; continueLoading() is no longer blocked, and startLoading() starts a fresh loadable
     * at the new target.
     */
    private void restartSeekIfNeeded(int trackIndex) {
        boolean[] audioOrVideoFlags = getTrackState().audioOrVideoFlags;

        if (pendingReset && audioOrVideoFlags[trackIndex] && !sampleQueues[trackIndex].isReady(false)) {
            pendingResetPositionUs = getNowUs();
            pendingReset = false;
            seekPending = true;
            seekPositionUs = pendingResetPositionUs;
            queuedSampleCount = 0;

            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }

            com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onContinueLoadingRequested(this);
        }
    }

    private void maybeThrowLoadError() throws IOException {
        // The allowed retry count comes from the policy for C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE,
        // the same value startLoading() gives the loader.
        loader.maybeThrowError(loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE));
    }

    /**
     * Returns nothing while a seek or reset is in progress. Otherwise it reports the format once,
     * reads from the queue, and then either checks for a stalled reset or checks drift on the new
     * timestamp.
     */
    private int readSample(int track, FormatHolder formatHolder, com.google.android.exoplayer2.decoder.DecoderInputBuffer buffer,
                           int readFlags) {
        if (isSeekInProgress()) {
            return C.RESULT_NOTHING_READ;
        } else {
            maybeNotifyFormat(track);

            // With both audio and video first selected, audio reads that demand a format get
            // nothing until video has delivered a sample.
            if (pendingKeyframeSeek && (readFlags & SampleStream.FLAG_REQUIRE_FORMAT) != 0 && getTrackState().audioFlags[track]) {
                return C.RESULT_NOTHING_READ;
            }

            // loadingFinished lets the queue signal end of stream once the load has completed.
            int result = sampleQueues[track].read(formatHolder, buffer, readFlags, loadingFinished);

            if (result == C.RESULT_NOTHING_READ) {
                // An empty read is where a reset deferred by a load error gets restarted.
                restartSeekIfNeeded(track);
            } else if (result == C.RESULT_BUFFER_READ) {
                // Drift is checked only on actual buffers, never on format reads.
                onSampleTimestamp(track, buffer.timeUs);
            }

            // The alignment below happens once: on the first video buffer read without
            // FLAG_REQUIRE_FORMAT while pendingKeyframeSeek is set.
            if (!pendingKeyframeSeek || result == C.RESULT_NOTHING_READ
                    || !getTrackState().videoFlags[track] || (readFlags & SampleStream.FLAG_REQUIRE_FORMAT) != 0) {
                return result;
            }

            // Other queues are cut 50000 below the video queue's first timestamp. For example,
            // 10_000_000 makes them use 9_950_000.
            long firstTimestampUs = sampleQueues[track].getFirstTimestampUs();

            for (int i = 0; i < sampleQueues.length; i++) {
                if (i != track) {
                    // Cut keyframe-aligned and without stopping at the read position, so the other
                    // queues may lose samples already past their read index.
                    sampleQueues[i].discardTo(firstTimestampUs - 50000, true, false);
                }
            }

            pendingKeyframeSeek = false;
            return result;
        }
    }

    /**
     * Skips to timeUs within the track's queue and returns the count. A skip of zero samples is
     * treated like an empty read and may restart a deferred reset.
     */
    private int skipSamples(int track, long timeUs) {
        if (isSeekInProgress()) {
            return 0;
        } else {
            maybeNotifyFormat(track);
            SampleQueue sampleQueue = sampleQueues[track];
            int skipCount = sampleQueue.getSkipCount(timeUs, loadingFinished);
            sampleQueue.skip(skipCount);
            if (skipCount == 0) {
                restartSeekIfNeeded(track);
            }

            return skipCount;
        }
    }

    /**
     * Re-initialises the extractor with this output on every load, builds a new loadable at byte
     * 0, and clears the read deadline.
     */
    private void startLoading() {
        extractor.init(this);
        loadDeadlineMs = C.TIME_UNSET;
        ExtractingLoadable loadable = new ExtractingLoadable(
                uri, dataSource, extractor, loadCondition);

        // A pending reset is handed to the loadable as its seek time and then cleared, which ends
        // hasPendingReset() for the new load.
        if (hasPendingReset()) {
            loadable.resetLoadPosition(0, pendingResetPositionUs);
            pendingResetPositionUs = C.TIME_UNSET;
        }

        // Snapshot used by readDiscontinuity() and by the error handler to detect new samples since this load
        // began.
        queuedSampleCount = getBufferedSampleCount();
        long loadDurationMs = loader.startLoading(loadable, this, loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE));
        DataSpec dataSpec = loadable.dataSpec;
        eventDispatcher.loadStarted(new com.google.android.exoplayer2.source.LoadEventInfo(loadable.loadId, dataSpec, loadDurationMs), C.DATA_TYPE_MEDIA,
                C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null, loadable.seekTimeUs,
                C.TIME_UNSET);
    }

    /**
     * While true, reads return nothing, skips return 0 and no track reports ready.
     */
    private boolean isSeekInProgress() {
        return seekPending || hasPendingReset();
    }

    /**
     * Reports the cancelled load. Unless the loader is being released, it clears every queue and,
     * when any track is enabled, asks to load again so continueLoading() starts a new loadable.
     */
    @Override
    public void onLoadCanceled(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        StatsDataSource statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo = new com.google.android.exoplayer2.source.LoadEventInfo(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.getLastOpenedUri(),
                statsDataSource.getLastResponseHeaders(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.getBytesRead());
        loadErrorHandlingPolicy.onLoadTaskConcluded(extractingLoadable.loadId);
        eventDispatcher.loadCanceled(
                loadEventInfo,
                C.DATA_TYPE_MEDIA,
                C.TRACK_TYPE_UNKNOWN,
                /* trackFormat= */ null,
                C.SELECTION_REASON_UNKNOWN,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                C.TIME_UNSET);

        // This is the parameter, not the field: it is true when the loader itself is releasing.
        if (!released) {
            for (SampleQueue trackSampler : sampleQueues) {
                trackSampler.reset();
            }
            if (enabledTrackCount > 0) {
                com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onContinueLoadingRequested(this);
            }
        }
    }

    /**
     * Runs when load() returns without cancellation, meaning the extractor returned a result other
     * than continue or seek.
     */
    @Override
    public void onLoadCompleted(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs) {
        StatsDataSource statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo = new com.google.android.exoplayer2.source.LoadEventInfo(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.getLastOpenedUri(),
                statsDataSource.getLastResponseHeaders(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.getBytesRead());
        loadErrorHandlingPolicy.onLoadTaskConcluded(extractingLoadable.loadId);
        eventDispatcher.loadCompleted(
                loadEventInfo,
                C.DATA_TYPE_MEDIA,
                C.TRACK_TYPE_UNKNOWN,
                /* trackFormat= */ null,
                C.SELECTION_REASON_UNKNOWN,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                C.TIME_UNSET);
        // After this, getBufferedPositionUs() returns Long.MIN_VALUE, and continueLoading() refuses to load again until a seek
        // clears the flag.
        loadingFinished = true;
        com.google.android.exoplayer2.util.Assertions.checkNotNull(callback).onContinueLoadingRequested(this);
    }

    /**
     * With no retry delay the error is fatal. Otherwise startLoadable() decides: a rewound
     * loadable retries after the delay, and a refused rewind ends the load without a fatal error,
     * leaving pendingReset to drive the restart. For example, queuedSampleCount 40 and 55 buffered
     * samples count as progress.
     */
    @Override
    public Loader.LoadErrorAction onLoadError(ExtractingLoadable extractingLoadable, long elapsedRealtimeMs, long loadDurationMs,
                    IOException error, int errorCount) {
        StatsDataSource statsDataSource = extractingLoadable.statsDataSource;
        com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo = new com.google.android.exoplayer2.source.LoadEventInfo(
                extractingLoadable.loadId,
                extractingLoadable.dataSpec,
                statsDataSource.getLastOpenedUri(),
                statsDataSource.getLastResponseHeaders(),
                elapsedRealtimeMs,
                loadDurationMs,
                statsDataSource.getBytesRead());
        com.google.android.exoplayer2.source.MediaLoadData mediaLoadData =
                new com.google.android.exoplayer2.source.MediaLoadData(
                        C.DATA_TYPE_MEDIA,
                        C.TRACK_TYPE_UNKNOWN,
                        /* trackFormat= */ null,
                        C.SELECTION_REASON_UNKNOWN,
                        /* trackSelectionData= */ null,
                        C.usToMs(extractingLoadable.seekTimeUs),
                        C.TIME_UNSET);
        LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo =
                new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, mediaLoadData, error, errorCount);
        long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(loadErrorInfo);
        Loader.LoadErrorAction loadErrorAction;

        if (retryDelayMs == C.TIME_UNSET) {
            loadErrorAction = Loader.DONT_RETRY_FATAL;
        } else {
            int finishedQueueSize = getBufferedSampleCount();
            boolean madeProgressSinceLastAttempt = finishedQueueSize > queuedSampleCount;
            boolean reseted = startLoadable(extractingLoadable, finishedQueueSize);

            if (reseted) {
                loadErrorAction = Loader.createRetryAction(madeProgressSinceLastAttempt, retryDelayMs);
            } else {
                loadErrorAction = Loader.DONT_RETRY;
            }
        }

        // Any action that is not a retry, fatal or not, counts as the load ending and concludes
        // the task with the policy.
        boolean wasCanceled = !loadErrorAction.isRetry();
        eventDispatcher.loadError(
                loadEventInfo,
                C.DATA_TYPE_MEDIA,
                C.TRACK_TYPE_UNKNOWN,
                /* trackFormat= */ null,
                C.SELECTION_REASON_UNKNOWN,
                /* trackSelectionData= */ null,
                extractingLoadable.seekTimeUs,
                C.TIME_UNSET,
                error,
                wasCanceled);
        if (wasCanceled) {
            loadErrorHandlingPolicy.onLoadTaskConcluded(extractingLoadable.loadId);
        }

        return loadErrorAction;
    }

    /**
     * Queues are pre-released only after preparation. loader.release(this) later calls
     * onLoaderReleased(), which frees the queues and the extractor, and clearing the handler drops
     * any pending prepare or continue posts.
     */
    public void release() {
        if (tracksPrepared) {
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.preRelease();
            }
        }
        loader.release(this);
        handler.removeCallbacksAndMessages(null);
        callback = null;
        released = true;
    }

    @Override
    public boolean isLoading() {
        // Reports false while the loader is paused on the closed condition, even though a loadable
        // is still attached.
        return loader.isLoading() && loadCondition.isOpen();
    }

    @Override
    public com.google.android.exoplayer2.extractor.TrackOutput track(int id, int type) {
        for (int i = 0; i < sampleQueues.length; i++) {
            if (trackIds[i] == id) {
                return sampleQueues[i];
            }
        }

        SampleQueue sampleQueue = SampleQueue
                .createWithDrm(allocator, handler.getLooper(), drmSessionManager, drmEventDispatcher);
        sampleQueue.setUpstreamFormatChangeListener(this);
        int trackCount = trackIds.length + 1;
        trackIds = Arrays.copyOf(trackIds, trackCount);
        trackIds[trackCount - 1] = id;
        SampleQueue[] sampleQueues = Arrays.copyOf(this.sampleQueues, trackCount);
        sampleQueues[trackCount - 1] = sampleQueue;
        this.sampleQueues = sampleQueues;
        return sampleQueue;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        // Returns 0 for every request; seekToUs() then snaps 0 to the live position because it
        // lies more than one second behind it.
        return 0;
    }

    /**
     * Buffered position: Long.MIN_VALUE once loading finished, and the reset target while a reset
     * is pending. Otherwise it is the smallest largest-timestamp among audio and video queues for
     * which isLastSampleQueued() is false. For example, video at 2_000_000 and audio at 1_800_000 give 1_800_000.
     * The fallback is the largest over all queues, then seekPositionUs if nothing is buffered.
     */
    @Override
    public long getBufferedPositionUs() {
        // The track state is fetched before any other check, so this fails if called before
        // preparation.
        boolean[] audioOrVideoFlags = getTrackState().audioOrVideoFlags;
        if (loadingFinished) {
            return Long.MIN_VALUE;
        } else if (hasPendingReset()) {
            return pendingResetPositionUs;
        } else {
            long largestQueuedTimestampUs = Long.MAX_VALUE;
            if (hasAudioOrVideoTrack) {
                for (int i = 0; i < sampleQueues.length; i++) {
                    if (audioOrVideoFlags[i] && !sampleQueues[i].isLastSampleQueued()) {
                        largestQueuedTimestampUs = Math.min(largestQueuedTimestampUs, sampleQueues[i].getLargestQueuedTimestampUs());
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
    public long getNextLoadPositionUs() {
        // Long.MIN_VALUE tells the player nothing more needs loading while no track is enabled.
        return enabledTrackCount == 0 ? Long.MIN_VALUE : getBufferedPositionUs();
    }

    @Override
    public void onUpstreamFormatChanged(Format format) {
        // Posted to the handler so preparation runs on the handler's thread rather than the
        // caller's.
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // A null seek map counts as no seek map, which keeps preparation waiting.
        hasSeekMap = seekMap != null;
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public boolean continueLoading(long positionUs) {
        // Before preparation, loading is allowed with no tracks enabled so formats can arrive.
        // Afterwards it needs at least one enabled track.
        if (loadingFinished || loader.hasFatalError() || pendingReset || (tracksPrepared && enabledTrackCount == 0)) {
            return false;
        } else {
            // open() returns true only when the condition was closed, so a paused loader counts as
            // continued.
            boolean continued = loadCondition.open();

            // A new loadable is started whenever none is running, for example after a cancel, a
            // completed load, or an error that was not retried.
            if (!loader.isLoading()) {
                startLoading();
                continued = true;
            }

            return continued;
        }
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    @Override
    public long selectTracks(com.google.android.exoplayer2.trackselection.ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                  boolean[] streamResetFlags, long positionUs) {
        // The first pass disables streams that were dropped or may not be kept, and the second
        // enables new selections. Each selection must be a single track at index 0, with its group
        // still disabled, or a checkState fails.
        TrackState trackState = getTrackState();
        TrackGroupArray trackGroups = trackState.tracks;
        boolean[] trackEnabledStates = trackState.streamEnabled;
        int oldEnabledTrackCount = enabledTrackCount;

        for (int i = 0; i < selections.length; i++) {
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                // Every stream this period hands out is a SampleStreamImpl, so the cast recovers
                // its track index.
                int track = ((SampleStreamImpl) streams[i]).trackIndex;
                com.google.android.exoplayer2.util.Assertions.checkState(trackEnabledStates[track]);
                enabledTrackCount--;
                trackEnabledStates[track] = false;
                streams[i] = null;
            }
        }

        // Re-enabling after every track was off needs a seek. Otherwise a seek is needed if a new
        // track's queue cannot seek to positionUs and getReadIndex() is non-zero.
        boolean seekRequired = hasInitialSelection && oldEnabledTrackCount == 0;
        boolean haveAudio = false;
        boolean haveVideo = false;

        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                com.google.android.exoplayer2.trackselection.ExoTrackSelection selection = selections[i];
                com.google.android.exoplayer2.util.Assertions.checkState(selection.length() == 1);
                com.google.android.exoplayer2.util.Assertions.checkState(selection.getIndexInTrackGroup(0) == 0);
                int track = trackGroups.indexOf(selection.getTrackGroup());
                com.google.android.exoplayer2.util.Assertions.checkState(!trackEnabledStates[track]);
                enabledTrackCount++;
                trackEnabledStates[track] = true;
                streams[i] = new SampleStreamImpl(track);
                streamResetFlags[i] = true;
                if (!seekRequired) {
                    SampleQueue sampleQueue = sampleQueues[track];
                    // seekTo with allowTimeBeyondBuffer set, so only a queue that cannot move
                    // there and has already been read from forces a full seek.
                    seekRequired = !sampleQueue.seekTo(positionUs, true)
                            && sampleQueue.getReadIndex() != 0;
                }

                haveAudio |= trackState.audioFlags[track];
                haveVideo |= trackState.videoFlags[track];
            }
        }

        // With nothing enabled, pending seek state is dropped and the queues are emptied; a
        // running load is cancelled, and onLoadCanceled() will not request more.
        if (enabledTrackCount == 0) {
            pendingReset = false;
            seekPending = false;

            if (loader.isLoading()) {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.discardToEnd();
                }
                loader.cancelLoading();
            } else {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.reset();
                }
            }
        } else if (seekRequired) {
            // The player receives the snapped live position from seekToUs(), and every stream is
            // flagged for reset.
            positionUs = seekToUs(positionUs);

            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }

        if (!hasInitialSelection) {
            // Only the first selection decides the audio and video alignment; later selections
            // never set it again.
            pendingKeyframeSeek = haveAudio && haveVideo;
        }

        hasInitialSelection = true;
        return positionUs;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        // Valid only after preparation, since getTrackState() asserts the state exists.
        return getTrackState().tracks;
    }

    @Override
    public void endTracks() {
        // lastSampleTimesUs is sized to the queue count at this moment and starts at C.TIME_UNSET,
        // so the first sample of each track skips the drift check.
        tracksEnded = true;
        lastSampleTimesUs = new long[sampleQueues.length];
        Arrays.fill(lastSampleTimesUs, C.TIME_UNSET);
        handler.post(maybeFinishPrepareRunnable);
    }

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        // positionUs is ignored; the start time comes from the live position stored in
        // pendingResetPositionUs by the constructor.
        this.callback = callback;
        loadCondition.open();
        startLoading();
    }

    @Override
    public void onLoaderReleased() {
        for (SampleQueue sampleQueue : sampleQueues) {
            sampleQueue.release();
        }
        extractor.release();
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        maybeThrowLoadError();
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        // Skipped while a reset waits. Only enabled tracks stop at their read position; disabled
        // tracks may discard past it.
        if (!hasPendingReset()) {
            boolean[] trackEnabledStates = getTrackState().streamEnabled;
            int trackCount = sampleQueues.length;

            for (int i = 0; i < trackCount; i++) {
                sampleQueues[i].discardTo(positionUs, toKeyframe, trackEnabledStates[i]);
            }
        }
    }

    /**
     * Positions ahead of the live position, or more than C.msToUs(1000) behind it, snap to the live
     * position. With getNowUs's 1500 meaning 1.5 s, that is 1 s.
     */
    @Override
    public long seekToUs(long positionUs) {
        // With nowUs 100_000_000, a request for 99_500_000 is kept, while 98_000_000 and
        // 100_200_000 both snap to 100_000_000.
        long nowUs = getNowUs();
        if (positionUs > nowUs || nowUs - positionUs > C.msToUs(1000)) {
            positionUs = nowUs;
        }

        // The player already knows the target of its own seek, so no discontinuity is reported for
        // it.
        seekPending = false;
        seekPositionUs = positionUs;

        // When a reset is already waiting for a loadable, only its target moves; startLoading()
        // will use it.
        if (hasPendingReset()) {
            pendingResetPositionUs = positionUs;
            return positionUs;
        } else {
            Arrays.fill(lastSampleTimesUs, C.TIME_UNSET);
            pendingReset = false;
            pendingResetPositionUs = positionUs;
            loadingFinished = false;
            // A running load is emptied and cancelled, and onLoadCanceled() then requests a new
            // one. An idle loader has its fatal error cleared so continueLoading() may start
            // again.
            if (loader.isLoading()) {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.discardToEnd();
                }
                loader.cancelLoading();
            } else {
                loader.clearFatalError();
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.reset();
                }
            }

            return positionUs;
        }
    }

    @Override
    public long readDiscontinuity() {
        // Reports seekPositionUs once, when the load has finished or more samples are buffered
        // than the snapshot. For example, a snapshot of 0 taken after a reset triggers it on the
        // first written sample.
        if (!seekPending || !loadingFinished && getBufferedSampleCount() <= queuedSampleCount) {
            return C.TIME_UNSET;
        } else {
            seekPending = false;
            return seekPositionUs;
        }
    }

    /**
     * Built once by maybeFinishPrepare(); every array is indexed like sampleQueues.
     */
    private static final class TrackState {

        public final TrackGroupArray tracks;
        public final boolean[] audioOrVideoFlags;
        public final boolean[] audioFlags;
        public final boolean[] videoFlags;
        /**
         * Changed only by selectTracks(); discardBuffer() uses it to decide which queues stop at
         * their read position.
         */
        public final boolean[] streamEnabled;
        public final boolean[] formatNotified;

        public TrackState(TrackGroupArray tracks, boolean[] audioOrVideoFlags, boolean[] audioFlags, boolean[] videoFlags) {
            this.tracks = tracks;
            this.audioOrVideoFlags = audioOrVideoFlags;
            this.audioFlags = audioFlags;
            this.videoFlags = videoFlags;
            this.streamEnabled = new boolean[tracks.length];
            this.formatNotified = new boolean[tracks.length];
        }

    }

    /**
     * An inner class because load() writes the outer loadDeadlineMs, reads continueLoadingOffset,
     * posts to the outer handler, and buildDataSpec() uses customCacheKey.
     */
    final class ExtractingLoadable implements Loader.Loadable {

        private final Uri uri;
        private final StatsDataSource statsDataSource;
        private final com.google.android.exoplayer2.extractor.Extractor extractor;
        private final com.google.android.exoplayer2.util.ConditionVariable loadCondition;
        private final PositionHolder positionHolder;

        /**
         * Set from another thread through cancelLoad(), and checked by both loops in load().
         */
        private volatile boolean loadCanceled;
        /**
         * True after construction and after each resetLoadPosition(), so the extractor is
         * re-seeded once on the next opened pass.
         */
        private boolean needsExtractorInit;
        private DataSpec dataSpec;
        /**
         * Seek time given to the extractor and reported in load events; it stays 0 unless
         * resetLoadPosition() sets it.
         */
        private long seekTimeUs;
        private long contentLengthBytes;
        private final long loadId;

        public ExtractingLoadable(
                Uri uri, DataSource dataSource, com.google.android.exoplayer2.extractor.Extractor extractor,
                com.google.android.exoplayer2.util.ConditionVariable loadCondition) {
            this.uri = uri;
            this.statsDataSource = new StatsDataSource(dataSource);
            this.extractor = extractor;
            this.loadCondition = loadCondition;
            positionHolder = new PositionHolder();
            needsExtractorInit = true;
            contentLengthBytes = C.LENGTH_UNSET;
            loadId = com.google.android.exoplayer2.source.LoadEventInfo.getNewId();
            // Built at byte 0 so load events have a spec even before load() runs.
            dataSpec = buildDataSpec(positionHolder.position);
        }

        @Override
        public void cancelLoad() {
            loadCanceled = true;
        }

        /**
         * Each outer pass opens the source at positionHolder.position. The inner loop reads until
         * the extractor stops continuing or the load is cancelled.
         */
        @Override
        public void load() throws IOException {
            int result = Extractor.RESULT_CONTINUE;

            while (result == Extractor.RESULT_CONTINUE && !loadCanceled) {
                com.google.android.exoplayer2.extractor.ExtractorInput input = null;
                try {
                    long position = positionHolder.position;
                    dataSpec = buildDataSpec(position);
                    long length = statsDataSource.open(dataSpec);
                    contentLengthBytes = length;
                    // C.LENGTH_UNSET means unknown length. Otherwise the end is absolute: opening at 1000 with
                    // 5000 bytes left gives 6000.
                    if (length != C.LENGTH_UNSET) {
                        contentLengthBytes = length + position;
                    }
                    input = new com.google.android.exoplayer2.extractor.DefaultExtractorInput(statsDataSource, position, contentLengthBytes);

                    if (needsExtractorInit) {
                        // The extractor is re-seeded only on the first pass after a reset, not
                        // when reopening after RESULT_SEEK.
                        extractor.seek(position, seekTimeUs);
                        needsExtractorInit = false;
                    }

                    while (result == Extractor.RESULT_CONTINUE && !loadCanceled) {
                        // Readiness is granted for 500 ms after each read begins; see
                        // isTrackReady().
                        loadDeadlineMs = SystemClock.elapsedRealtime() + 500;

                        try {
                            // Interruption is rethrown as InterruptedIOException so the loader
                            // handles it like any other I/O failure.
                            loadCondition.block();
                        } catch (InterruptedException ex) {
                            throw new InterruptedIOException();
                        }

                        result = extractor.read(input, positionHolder);

                        // With continueLoadingOffset 1000 and a mark at 0, input reaching 1200
                        // moves the mark to 1200, closes the gate and posts a request. The next
                        // block() then waits for continueLoading().
                        if (input.getPosition() > position + continueLoadingOffset) {
                            position = input.getPosition();
                            loadCondition.close();
                            handler.post(continueLoadingRunnable);
                        }
                    }
                } finally {
                    // RESULT_SEEK means the extractor already set positionHolder, so the loop reopens
                    // there. Any other exit stores the current input position so a retry resumes
                    // from it. The source is closed on every pass.
                    if (result == Extractor.RESULT_SEEK) {
                        result = Extractor.RESULT_CONTINUE;
                    } else if (input != null) {
                        positionHolder.position = input.getPosition();
                    }

                    Util.closeQuietly(statsDataSource);
                }
            }
        }

        private DataSpec buildDataSpec(long position) {
            DataSpec.Builder builder = new DataSpec.Builder();
            builder.setUri(uri);
            builder.setPosition(position);
            // The optional custom cache key is attached to every spec this loadable builds.
            builder.setKey(customCacheKey);
            return builder.build();
        }

        /**
         * Called from startLoading() and from startLoadable() before a retry. Setting
         * needsExtractorInit makes the next pass re-seed the extractor at position with timeUs.
         */
        private void resetLoadPosition(long position, long timeUs) {
            positionHolder.position = position;
            seekTimeUs = timeUs;
            needsExtractorInit = true;
        }

    }

    /**
     * Binds a track index to this period, so every stream operation goes through the period's
     * shared seek and reset checks.
     */
    private final class SampleStreamImpl implements SampleStream {

        private final int trackIndex;

        public SampleStreamImpl(int trackIndex) {
            this.trackIndex = trackIndex;
        }

        @Override
        public boolean isReady() {
            return isTrackReady(trackIndex);
        }

        @Override
        public void maybeThrowError() throws IOException {
            // Every stream reports the same loader error, since all tracks share one load.
            maybeThrowLoadError();
        }

        @Override
        public int readData(FormatHolder formatHolder, com.google.android.exoplayer2.decoder.DecoderInputBuffer buffer, int readFlags) {
            return readSample(trackIndex, formatHolder, buffer, readFlags);
        }

        @Override
        public int skipData(long positionUs) {
            return skipSamples(trackIndex, positionUs);
        }

    }

}
