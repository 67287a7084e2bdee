/*
 * Both static methods have empty bodies, so calling them has no effect on the listener or anything
 * else.
 */
package tv.caldalin.smlexoplayer;

public final class PlayerEvents {
    public static void onLoadStarted(AnalyticsListener listener, AnalyticsListener.EventTime eventTime, long loadTaskId) {
    }

    public static void onDroppedFrames(AnalyticsListener listener, AnalyticsListener.EventTime eventTime, long positionMs, int droppedFrames) {
    }
}
