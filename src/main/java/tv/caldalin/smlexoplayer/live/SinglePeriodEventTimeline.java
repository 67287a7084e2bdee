package tv.caldalin.smlexoplayer.live;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.ForwardingTimeline;

/**
 * Timeline wrapping a single seekable, dynamic period for a media item.
 */
public final class SinglePeriodEventTimeline extends ForwardingTimeline {
    /**
     * mediaItem must not be null because mediaItem.liveConfiguration is read while building the base.
     */
    public SinglePeriodEventTimeline(
            long windowStartTimeUs,
            long durationUs,
            long windowDefaultStartPositionUs,
            MediaItem mediaItem) {
        super(
                new SinglePeriodTimeline(
                        0,
                        C.usToMs(windowStartTimeUs),
                        C.TIME_UNSET,
                        durationUs,
                        durationUs,
                        0,
                        windowDefaultStartPositionUs,
                        true,
                        true,
                        null,
                        mediaItem,
                        mediaItem.liveConfiguration));
    }
}
