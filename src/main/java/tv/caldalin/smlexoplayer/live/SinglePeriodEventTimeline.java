package tv.caldalin.smlexoplayer.live;

import com.google.android.exoplayer2.h1;
import com.google.android.exoplayer2.s0;
import com.google.android.exoplayer2.s2.u0;
import com.google.android.exoplayer2.s2.x;

/**
 * Timeline wrapping a single seekable, dynamic period for a media item.
 */
public final class SinglePeriodEventTimeline extends x {
    /**
     * mediaItem must not be null because mediaItem.c is read while building the base.
     */
    public SinglePeriodEventTimeline(
            long presentationStartTimeMs,
            long windowStartTimeMs,
            long windowDefaultStartPositionMs,
            h1 mediaItem) {
        super(
                new u0(
                        0,
                        s0.d(presentationStartTimeMs),
                        -9223372036854775807L,
                        windowStartTimeMs,
                        windowStartTimeMs,
                        0,
                        windowDefaultStartPositionMs,
                        true,
                        true,
                        null,
                        mediaItem,
                        mediaItem.c));
    }
}
