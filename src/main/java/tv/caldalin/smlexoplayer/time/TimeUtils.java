/*
 * Formats millisecond timestamps for log output, checks whether a timeline has any live window,
 * and copies an Integer list into an int array.
 */
package tv.caldalin.smlexoplayer.time;

import com.google.android.exoplayer2.Timeline;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public final class TimeUtils {
    private static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * SimpleDateFormat is not thread-safe, so this method is synchronized because every call
     * shares the one formatter.
     */
    public static synchronized String formatTimestamp(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return FORMATTER.format(cal.getTime());
    }

    /**
     * Fills the caller's window object in turn and stops at the first live one; an empty timeline
     * returns false.
     */
    public static boolean isLiveTimeline(Timeline timeline, Timeline.Window window) {
        for (int curr = 0; curr < timeline.getWindowCount(); ++curr) {
            if (timeline.getWindow(curr, window).isLive()) return true;
        }
        return false;
    }

    public static String formatMillisWithDate(final long millis) {
        return millis + "(" + formatTimestamp(millis) + ")";
    }

    /**
     * Unboxing each element throws NullPointerException on a null entry.
     */
    public static int[] toIntArray(List<Integer> list)  {
        int[] ret = new int[list.size()];
        for (int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }
}
