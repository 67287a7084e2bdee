/*
 * Converts between player positions (window index plus milliseconds within it) and one
 * timeline-wide position, in two regimes chosen by TimeUtils.isLiveTimeline. For non-live
 * timelines, positions count from the first window's start time and run across the window
 * durations, with overlaps between windows trimmed. For live timelines, positions are relative to
 * clock.now() and are negative behind live. getPositionMs and resolvePeriodPosition go in opposite
 * directions, and getRealPosition and toAbsolutePosition shift values between now-relative and
 * absolute. Every method shares one scratch Timeline.Window and the clock set through setClock.
 */
package tv.caldalin.smlexoplayer;

import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.C;

import tv.caldalin.smlexoplayer.time.Clock;
import tv.caldalin.smlexoplayer.time.TimeUtils;

final class PositionAdapter {
    private static final String TAG = "PositionAdapter";
    /**
     * Returned for empty timelines and for negative positions on non-live timelines.
     */
    private static final Pair<Integer, Long> defaultPosition
            = new Pair<>(0, C.TIME_UNSET);

    /**
     * Read only by the live paths and by getRealPosition and toAbsolutePosition.
     */
    private Clock clock;
    /**
     * This scratch object is passed to every timeline.getWindow call and read right after, so one instance
     * must not be used from several threads at once.
     */
    private final Timeline.Window window;

    public PositionAdapter() {
        window = new Timeline.Window();
        clock = Clock.SYSTEM_CLOCK;
    }

    /**
     * A negative start time is treated like the unknown sentinel.
     */
    private boolean hasValidWindowStart(Timeline.Window window) {
        return window.windowStartTimeMs != C.TIME_UNSET && window.windowStartTimeMs >= 0;
    }

    private boolean isLive(Timeline timeline) {
        return TimeUtils.isLiveTimeline(timeline, window);
    }

    /**
     * Adds up the durations of the windows before windowIdx, starting at window 0's start time and
     * trimming overlaps, then adds positionMs. Example: window 0 starts at 1000 and lasts 10000,
     * window 1 starts at 8000, and (1, 2000) is asked for. The sum reaches 11000, the 3000 overlap
     * is trimmed, and the result is 10000.
     */
    private long getStandardPositionMs(Timeline timeline, int windowIdx, long positionMs) {
        long windowStartMs = 0;
        // The sentinel position resolves to the window's start plus its default position, or the
        // start alone when window.defaultPositionUs is the sentinel.
        if (positionMs == C.TIME_UNSET) {
            timeline.getWindow(windowIdx, window);
            if (hasValidWindowStart(window)) {
                windowStartMs = window.windowStartTimeMs;
            }

            long defaultPeriodPosition = window.defaultPositionUs;
            return windowStartMs + (defaultPeriodPosition == C.TIME_UNSET ? 0 :
                    C.usToMs(defaultPeriodPosition));
        }

        timeline.getWindow(0, window);
        // Window 0 is loaded here, so the 3000 margin is tested against window 0's getDurationMs().
        if ((windowIdx > 0) && (positionMs > window.getDurationMs() + 3000L)) {
            windowIdx -= 1;
        }
        if (hasValidWindowStart(window)) {
            windowStartMs = window.windowStartTimeMs;
        }

        long windowsDurationMs = windowStartMs;
        for (int i = 0; i < windowIdx; i++) {
            timeline.getWindow(i, window);
            long windowDuration = window.getDurationMs();
            // The walk stops at the first unknown duration, so windows after it add nothing.
            if (windowDuration == C.TIME_UNSET) {
                Log.w(TAG, "window " + i + " duration is unknown. Position may be wrong");
                break;
            }

            if (hasValidWindowStart(window)) {
                if (window.windowStartTimeMs < windowStartMs) {
                    windowDuration -= windowStartMs - window.windowStartTimeMs;
                }
                windowStartMs = window.windowStartTimeMs;
            }

            windowStartMs += windowDuration;
            windowsDurationMs += windowDuration;
        }
        timeline.getWindow(windowIdx, window);
        if (hasValidWindowStart(window) && window.windowStartTimeMs < windowStartMs) {
            windowsDurationMs -= windowStartMs - window.windowStartTimeMs;
        }
        return windowsDurationMs + positionMs;
    }

    /**
     * Sums the durations from windowIdx up to the last window, excluding the last, with overlaps
     * trimmed. It then places positionMs against the last window's start. When windowIdx is the
     * last window, the sum is 0.
     */
    private long getLivePositionMs(Timeline timeline, int windowIdx, long positionMs) {
        int lastIndex = timeline.getLastWindowIndex(false);
        long windowsDurationMs = 0;
        long windowStartMs = 0;

        long now = clock.now();
        timeline.getWindow(windowIdx, window);
        // Unlike the standard path, the 3000 ms margin here is tested against windowIdx's own
        // duration.
        if ((windowIdx > 0) && (positionMs > window.getDurationMs() + 3000L)) {
            windowIdx -= 1;
        }

        for (int i = windowIdx; i < lastIndex; i++) {
            timeline.getWindow(i, window);
            long windowDuration = window.getDurationMs();
            if (windowDuration == C.TIME_UNSET) {
                Log.w(TAG, "window " + i + "'s duration is unknown. Position may be wrong");
                break;
            }
            // Only the sentinel is checked here; a negative start time still counts.
            if (window.windowStartTimeMs != C.TIME_UNSET) {
                if (window.windowStartTimeMs < windowStartMs) {
                    windowDuration -= windowStartMs - window.windowStartTimeMs;
                }
                windowStartMs = window.windowStartTimeMs + window.getDurationMs();
            }
            windowsDurationMs += windowDuration;
        }

        long startTimeMs = timeline.getWindow(lastIndex, window).windowStartTimeMs;
        if (startTimeMs != C.TIME_UNSET) {
            // The result is relative to now and negative when behind live. Example: last start
            // 100_000_000, sum 20_000_000, position 5_000_000, now 110_000_000 gives -25_000_000.
            // With an unknown last start, positionMs is returned as given.
            positionMs = startTimeMs - windowsDurationMs + positionMs - now;
        }
        return positionMs;
    }

    /**
     * Removes the first window's start, then walks the windows subtracting their durations until
     * the remainder fits one window. Example: with the windows above, 12000 becomes 11000, then
     * 1000 after window 0. Adding the 3000 overlap gives (1, 4000).
     */
    private Pair<Integer, Long> resolveWindowPosition(Timeline timeline, long positionMs) {
        if (positionMs < 0) {
            return defaultPosition;
        }

        int index = 0;
        timeline.getWindow(timeline.getFirstWindowIndex(false), window);
        if (hasValidWindowStart(window)) {
            positionMs = Math.max(0, positionMs - window.windowStartTimeMs);
        }

        long end = Long.MIN_VALUE;
        for (; index < timeline.getWindowCount(); index++) {
            timeline.getWindow(index, window);
            long windowDurationMs = window.getDurationMs();

            if (windowDurationMs == C.TIME_UNSET) {
                Log.w(TAG, "window " + index + " duration is unknown. Requested position may be wrong");
                // An unknown duration ends the walk with the index reached so far and a sentinel
                // position.
                positionMs = C.TIME_UNSET;
                break;
            }

            if (hasValidWindowStart(window)) {
                if (window.windowStartTimeMs < end) {
                    positionMs += end - window.windowStartTimeMs;
                }
                end = window.windowStartTimeMs;
            }

            end += windowDurationMs;

            if (positionMs <= windowDurationMs) {
                break;
            }

            positionMs -= windowDurationMs;
        }

        // A position past the last window is clamped to the last index, but the leftover
        // milliseconds are kept.
        return new Pair<>(Math.min(index, timeline.getWindowCount() - 1), positionMs);
    }

    /**
     * Takes a position relative to now and turns it into an offset within the last window.
     * Example: now 110_000, last start 100_000 and a request of -5_000 give (last, 5_000). An
     * offset before that window walks back through earlier durations.
     */
    private Pair<Integer, Long> resolveLiveWindowPosition(Timeline timeline, long positionMs) {
        int lastIndex = timeline.getLastWindowIndex(false);
        long now = clock.now();
        timeline.getWindow(lastIndex, window);

        positionMs += now - window.windowStartTimeMs;
        if (positionMs >= 0) {
            long windowDurationMs = window.getDurationMs();
            // With an unknown duration, any offset up to now is accepted. An offset past a known
            // duration returns (last, C.TIME_UNSET).
            if ((windowDurationMs != C.TIME_UNSET && positionMs <= windowDurationMs)
                    || (windowDurationMs == C.TIME_UNSET && positionMs <= now)) {
                return new Pair<>(lastIndex, positionMs);
            }
        } else {
            lastIndex -= 1;
            while (lastIndex >= 0) {
                timeline.getWindow(lastIndex, window);
                long windowDurationMs = window.getDurationMs();

                if (windowDurationMs == C.TIME_UNSET) {
                    Log.w(TAG, "window " + lastIndex + "'s duration is unknown. Position may be wrong");
                    break;
                }

                positionMs += windowDurationMs;
                if (positionMs >= 0) {
                    break;
                }

                lastIndex--;
            }
            // Walking back past window 0, or stopping at an unknown duration, leaves the offset
            // negative and returns (0, C.TIME_UNSET).
            return positionMs >= 0 ? new Pair<>(lastIndex, positionMs)
                    : new Pair<>(0, C.TIME_UNSET);
        }

        return new Pair<>(lastIndex, C.TIME_UNSET);
    }

    /**
     * On a live timeline, an absolute time becomes relative to now. Example: 105_000 with now at
     * 110_000 gives -5_000.
     */
    public long getRealPosition(Timeline timeline, long positionMs) {
        return timeline.isEmpty() || !isLive(timeline) ? positionMs : positionMs - clock.now();
    }

    /**
     * Positive values pass through unchanged, and zero does too unless the timeline is live.
     * Otherwise now is added, so -5_000 becomes 105_000.
     */
    public long toAbsolutePosition(Timeline timeline, long positionMs) {
        return (positionMs > 0 || (positionMs == 0 && (timeline.isEmpty() ||
                !isLive(timeline)))) ? positionMs : positionMs + clock.now();
    }

    /**
     * Unlike the other walks, windows with an unknown duration are skipped rather than ending the
     * sum. Overlapping start times are trimmed as before.
     */
    public long getTotalDurationMs(Timeline timeline) {
        if (timeline.isEmpty()) {
            return 0;
        }

        long windowStartMs = 0;
        long durationMs = 0;
        for (int i = 0; i < timeline.getWindowCount(); i++) {
            timeline.getWindow(i, window);
            long windowDurationMs = window.getDurationMs();
            if (windowDurationMs == C.TIME_UNSET) {
                continue;
            }

            if (hasValidWindowStart(window)) {
                if (window.windowStartTimeMs < windowStartMs) {
                    windowDurationMs -= windowStartMs - window.windowStartTimeMs;
                }
                windowStartMs = window.windowStartTimeMs;
                windowStartMs += window.getDurationMs();
            }
            durationMs += windowDurationMs;
        }
        return durationMs;
    }

    public long getPositionMs(Timeline timeline, int windowIdx, long positionMs) {
        if (timeline.isEmpty()) {
            return positionMs;
        }

        return isLive(timeline) ? getLivePositionMs(timeline, windowIdx, positionMs) :
                getStandardPositionMs(timeline, windowIdx, positionMs);
    }

    /**
     * Always takes the non-live path, even for a live timeline.
     */
    public long getAbsolutePositionMs(Timeline timeline, int windowIndex, long positionMs) {
        return timeline.isEmpty() ? positionMs : getStandardPositionMs(timeline, windowIndex, positionMs);
    }

    public Pair<Integer, Long> resolvePeriodPosition(Timeline timeline, long positionMs) {
        if (timeline.isEmpty()) {
            return defaultPosition;
        }

        return isLive(timeline) ? resolveLiveWindowPosition(timeline, positionMs) :
                resolveWindowPosition(timeline, positionMs);
    }

    /**
     * A null clock falls back to Clock.SYSTEM_CLOCK.
     */
    public void setClock(Clock clock) {
        this.clock = clock == null ? Clock.SYSTEM_CLOCK : clock;
    }
}
