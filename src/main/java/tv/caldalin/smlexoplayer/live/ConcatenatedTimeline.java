package tv.caldalin.smlexoplayer.live;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Concatenated timeline for playing media in a sequence.
 *
 */
public final class ConcatenatedTimeline extends Timeline {
    private final int                childCount;
    private final int                periodCount;
    private final int                windowCount;
    /**
     * Maps each child uid to its position in timelines; with duplicate uids the later index wins.
     */
    private final HashMap<Object, Integer> uidToIndex;
    private final List<Object>             uids;
    private final List<Timeline>           timelines;
    /**
     * Each offset is the first global index of that child. For child sizes 2 and 3 the offsets are
     * [0, 2], and global index 3 is local index 1 in child 1.
     */
    private final List<Integer>            windowOffsets;
    private final List<Integer>            periodOffsets;

    /**
     * @param windowCount The total number of windows.
     * @param periodCount The total number of periods.
     * @param timelines   The timelines to concatenate.
     * @param uids        Unique identifiers, one UID per timeline.
     */
    public ConcatenatedTimeline(int windowCount, int periodCount, List<Timeline> timelines,
                                List<Object> uids, List<Integer> periodOffsets,
                                List<Integer> windowOffsets) {
        // The totals are stored as given, not derived from the children, so they must match the
        // offsets.
        this.windowCount  = windowCount;
        this.periodCount  = periodCount;
        this.childCount   = timelines.size();
        // These are unmodifiable views, so later changes to the passed lists still show through.
        this.periodOffsets = Collections.unmodifiableList(periodOffsets);
        this.windowOffsets = Collections.unmodifiableList(windowOffsets);
        this.timelines    = Collections.unmodifiableList(timelines);
        this.uids         = Collections.unmodifiableList(uids);
        uidToIndex        = new HashMap<>();

        for (int i = 0; i < uids.size(); i++) {
            uidToIndex.put(uids.get(i), i);
        }
    }

    private int getPeriodOffset(int childIndex) {
        return periodOffsets.get(childIndex);
    }

    private int getWindowOffset(int childIndex) {
        return windowOffsets.get(childIndex);
    }

    /**
     * Returns C.INDEX_UNSET past the last child; there is no wrap-around.
     */
    private int nextChild(int childIndex) {
        return childIndex < childCount - 1 ? childIndex + 1 : C.INDEX_UNSET;
    }

    private int previousChild(int childIndex) {
        return childIndex > 0 ? childIndex - 1 : C.INDEX_UNSET;
    }

    /**
     * Returns the timeline at a given index.
     */
    private Timeline getTimeline(int childIndex) {
        return timelines.get(childIndex);
    }

    /**
     * Throws ClassCastException if concatenatedUid is not the Pair made by createUid.
     */
    public static String describeUid(Object concatenatedUid) {
        return "[" + getChildUid(concatenatedUid) + ", " + getPeriodUid(concatenatedUid) + "]";
    }

    /**
     * Returns the index of the child timeline with {@code childUid}. {@link C#INDEX_UNSET} if the child is not
     * found.
     */
    private int childIndexOf(Object childUid) {
        Integer index = uidToIndex.get(childUid);

        return index == null ? C.INDEX_UNSET : index;
    }

    /**
     * Returns the index of the child timeline containing {@code periodIndex}.
     */
    private int childIndexOfPeriod(int periodIndex) {
        return Util.binarySearchFloor(periodOffsets, periodIndex + 1, false, false);
    }

    /**
     * Returns the index of the child timeline containing {@code windowIndex}.
     */
    private int childIndexOfWindow(int windowIndex) {
        return Util.binarySearchFloor(windowOffsets, windowIndex + 1, false, false);
    }

    /**
     * Returns the period uid for a concatenated uid.
     */
    public static Object getPeriodUid(Object concatenatedUid) {
        return ((Pair<?, ?>) concatenatedUid).second;
    }

    /**
     * Returns the child timeline uid for a concatenated uid.
     */
    public static Object getChildUid(Object concatenatedUid) {
        return ((Pair<?, ?>) concatenatedUid).first;
    }

    /**
     * Returns the unique id of the child timeline at a given index.
     */
    private Object getChildUidAt(int index) {
        return uids.get(index);
    }

    /**
     * Returns a concatenated uid consisting of the child timeline uid and the child period uid.
     */
    public static Object createUid(Object childTimelineUid, Object childPeriodUid) {
        // The Pair holds the child uid first and the period uid second; getChildUid and
        // getPeriodUid read them back.
        return Pair.create(childTimelineUid, childPeriodUid);
    }

    @Override
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        if (childCount == 0) {
            return C.INDEX_UNSET;
        }
         // The first non-empty child defines the index of the first window.
        int firstChildIndex = 0;

        // Empty children are skipped. Returns C.INDEX_UNSET when there are no children or all of them are
        // empty.
        while (getTimeline(firstChildIndex).isEmpty()) {
            firstChildIndex = nextChild(firstChildIndex);

            if (firstChildIndex == C.INDEX_UNSET) {
                return C.INDEX_UNSET;
            }
        }

        return getWindowOffset(firstChildIndex)
                + getTimeline(firstChildIndex).getFirstWindowIndex(false);
    }

    /**
     * Returns C.INDEX_UNSET for any uid that is not a Pair, or whose child uid is unknown, or whose period
     * uid the child does not know.
     */
    @Override
    public final int getIndexOfPeriod(Object uid) {
        if (!(uid instanceof Pair)) {
            return C.INDEX_UNSET;
        }

        Object childUid        = getChildUid(uid);
        Object periodUid       = getPeriodUid(uid);
        int childIndex       = childIndexOf(childUid);

        if (childIndex == C.INDEX_UNSET) {
            return C.INDEX_UNSET;
        }

        int periodIndexInChild = getTimeline(childIndex).getIndexOfPeriod(periodUid);

        return periodIndexInChild == C.INDEX_UNSET ? C.INDEX_UNSET : getPeriodOffset(childIndex) + periodIndexInChild;
    }

    @Override
    public int getLastWindowIndex(boolean shuffleModeEnabled) {
        if (childCount == 0) {
            return C.INDEX_UNSET;
        }
         // The last non-empty child defines the index of the last window.
        int lastChildIndex = childCount - 1;

        // Mirrors getFirstWindowIndex(): walks back over empty children and returns C.INDEX_UNSET if all are empty.
        while (getTimeline(lastChildIndex).isEmpty()) {
            lastChildIndex = previousChild(lastChildIndex);

            if (lastChildIndex == C.INDEX_UNSET) {
                return C.INDEX_UNSET;
            }
        }

        return getWindowOffset(lastChildIndex)
                + getTimeline(lastChildIndex).getLastWindowIndex(false);
    }

    @Override
    public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        int childIndex = childIndexOfWindow(windowIndex);
        int firstWindowIndexInChild = getWindowOffset(childIndex);
        int nextWindowIndexInChild =
                getTimeline(childIndex)
                        .getNextWindowIndex(windowIndex - firstWindowIndexInChild, Player.REPEAT_MODE_OFF, false);

        if (nextWindowIndexInChild != C.INDEX_UNSET) {
            return firstWindowIndexInChild + nextWindowIndexInChild;
        }
         // We are at the end of this child. Try to find the next window in the next child.
        int nextChildIndex = nextChild(childIndex);

        // Empty children in between are skipped; the next window is the first window of the next
        // non-empty child.
        while (nextChildIndex != C.INDEX_UNSET && getTimeline(nextChildIndex).isEmpty()) {
            nextChildIndex = nextChild(nextChildIndex);
        }

        if (nextChildIndex != C.INDEX_UNSET) {
            return getWindowOffset(nextChildIndex)
                    + getTimeline(nextChildIndex).getFirstWindowIndex(false);
        }
         // We are at the end of the whole concatenation.
        return C.INDEX_UNSET;
    }

    @Override
    public final Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
        int childIndex               = childIndexOfPeriod(periodIndex);
        int firstWindowIndexInChild  = getWindowOffset(childIndex);
        int firstPeriodIndexInChild  = getPeriodOffset(childIndex);

        getTimeline(childIndex).getPeriod(periodIndex - firstPeriodIndexInChild, period, setIds);
        period.windowIndex += firstWindowIndexInChild;

        // With setIds, the child's value is paired with the child uid so getIndexOfPeriod(Object) can route it
        // back to the right child.
        if (setIds) {
            period.uid = createUid(getChildUidAt(childIndex), period.uid);
        }

        return period;
    }

    @Override
    public final Timeline.Period getPeriodByUid(Object periodUid, Timeline.Period period) {
        Object childUid               = getChildUid(periodUid);
        Object periodUidInChild       = getPeriodUid(periodUid);
        int childIndex              = childIndexOf(childUid);
        int firstWindowIndexInChild = getWindowOffset(childIndex);

        getTimeline(childIndex).getPeriodByUid(periodUidInChild, period);
        period.windowIndex += firstWindowIndexInChild;
        // The full concatenated uid replaces the child's value, so the result can be passed back
        // to getIndexOfPeriod(Object).
        period.uid = periodUid;

        return period;
    }

    /**
     * Returns the periodCount passed to the constructor unchanged.
     */
    @Override
    public int getPeriodCount() {
        return periodCount;
    }

    @Override
    public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
        int childIndex = childIndexOfWindow(windowIndex);
        int firstWindowIndexInChild = getWindowOffset(childIndex);
        int previousWindowIndexInChild =
                getTimeline(childIndex)
                        .getPreviousWindowIndex(windowIndex - firstWindowIndexInChild, Player.REPEAT_MODE_OFF, false);

        if (previousWindowIndexInChild != C.INDEX_UNSET) {
            return firstWindowIndexInChild + previousWindowIndexInChild;
        }
         // We are at the beginning of this child. Try to find the previous window in the
         // previous child.
        int previousChildIndex = previousChild(childIndex);

        while (previousChildIndex != C.INDEX_UNSET && getTimeline(previousChildIndex).isEmpty()) {
            previousChildIndex = previousChild(previousChildIndex);
        }

        if (previousChildIndex != C.INDEX_UNSET) {
            return getWindowOffset(previousChildIndex)
                    + getTimeline(previousChildIndex).getLastWindowIndex(false);
        }
         // We are at the beginning of the whole concatenation.
        return C.INDEX_UNSET;
    }

    @Override
    public final Object getUidOfPeriod(int periodIndex) {
        int childIndex               = childIndexOfPeriod(periodIndex);
        int firstPeriodIndexInChild  = getPeriodOffset(childIndex);
        Object periodUidInChild        = getTimeline(childIndex).getUidOfPeriod(periodIndex - firstPeriodIndexInChild);

        return createUid(getChildUidAt(childIndex), periodUidInChild);
    }

    @Override
    public final Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
        int childIndex               = childIndexOfWindow(windowIndex);
        int firstWindowIndexInChild  = getWindowOffset(childIndex);
        int firstPeriodIndexInChild  = getPeriodOffset(childIndex);

        getTimeline(childIndex).getWindow(windowIndex - firstWindowIndexInChild, window,
                                 defaultPositionProjectionUs);
        window.firstPeriodIndex += firstPeriodIndexInChild;
        window.lastPeriodIndex += firstPeriodIndexInChild;

        return window;
    }

    @Override
    public int getWindowCount() {
        return windowCount;
    }

    /**
     * Returns the timeline for a given child {@code uid} or null, if no such child exists.
     */
    public Timeline getTimelineForUid(Object uid) {
        int index = childIndexOf(uid);
        return index != C.INDEX_UNSET ? timelines.get(index) : null;
    }
}
