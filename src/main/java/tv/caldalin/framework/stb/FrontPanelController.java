/*
 * Drives a set-top box front panel through STBHandler, showing either a clock that updates each
 * minute or a text string, and passes CEC and HDMI commands through to the same handler. The
 * constructor checks the platform string and whether the library class can be loaded. If either
 * check fails, every field stays null and each public method returns early through isAvailable.
 * The connection callback stores the state and calls refreshDisplay, which re-posts whichever
 * display mode is active. setClockMode and setFrontText only change the mode flags and the stored
 * text, then post the matching Runnable on the Handler, so all panel writes run on that Handler's
 * thread.
 */
package tv.caldalin.framework.stb;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Calendar;

import tv.justek.stbhandler.STBHandler;

public class FrontPanelController {
    /**
     * Written only by the connection callback. Panel writes are skipped while it is false.
     */
    private boolean connected;
    private final STBHandler stbHandler;
    /**
     * Text shown in text mode. Both mode switches reset it to null, and null is sent to the panel
     * as an empty string.
     */
    private String frontText;
    private boolean showingClock;
    private final Handler handler;
    /**
     * Created once so that removeCallbacks can find it. A fresh this::tickClock would be a
     * different object, and a pending tick could then never be cancelled.
     */
    private final Runnable clockTick;

    public FrontPanelController(Context context, String platform) {
        if (!isSupportedDevice(platform)) {
            Log.i("JustekStbHandler", "Not supported on that device");
            stbHandler = null;
            handler = null;
            clockTick = null;
            return;
        }
        stbHandler = new STBHandler(context);
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one.
        handler = new Handler();
        clockTick = this::tickClock;
        connected = false;
        showingClock = false;
        frontText = null;
        Log.i("JustekStbHandler", "start connection");
        stbHandler.startDSConnection(new STBHandler.OnDSConnectionChangeCallback() {
            @Override
            public void connectionStateChange(boolean connected) {
                FrontPanelController.this.connected = connected;
                Log.i("JustekStbHandler", "service connection status update: connected=" + connected);
                // Re-pushes the current mode after a reconnect. On a disconnect, refreshDisplay
                // returns at once.
                refreshDisplay();
            }
        });
    }

    private void scheduleFrontText() {
        handler.post(this::showFrontText);
    }

    private void cancelClockTick() {
        handler.removeCallbacks(clockTick);
    }

    private static boolean isSupportedDevice(String platform) {
        if (!"Justek".equals(platform)) return false;
        try {
            // Class.forName never returns null: it either returns the class or throws. The result
            // is therefore true exactly when the library class loads.
            return Class.forName("tv.justek.stbhandler.STBHandler") != null;
        } catch (ClassNotFoundException e) {
            Log.i("JustekStbHandler", "No justek library included");
            return false;
        }
    }

    private void scheduleClockTick() {
        handler.post(clockTick);
    }

    /**
     * Writes the time only while connected, but always reschedules itself while the clock is shown.
     * The clock therefore resumes on reconnect without a new start.
     */
    private void tickClock() {
        if (!showingClock) return;
        Calendar calendar = Calendar.getInstance();
        if (connected) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            stbHandler.setPanelShowTime(hour, minute);
        }
        int seconds = calendar.get(Calendar.SECOND);
        Log.d("JustekStbHandler", "Front clock tick (seconds=" + seconds + ", connected=" + connected + ")");
        // scheduleClockTick posts an immediate tick without removing a delayed one already queued.
        // Cancelling here drops that older tick, so only one chain of ticks stays pending.
        cancelClockTick();
        // Waits until just past the next minute. For example, at 10:15:42 the delay is (60 − 42) ×
        // 1000 + 10 = 18010 ms, so the tick fires at 10:16:00.010. The extra 10 ms makes the next
        // read fall inside the new minute.
        handler.postDelayed(clockTick, (60 - seconds) * 1000 + 10);
    }

    private void showFrontText() {
        Log.d("JustekStbHandler", "Front clock text (" + frontText + ", connected=" + connected + ")");
        // Nothing is queued for later. The text is written again when refreshDisplay runs after a
        // reconnect.
        if (!connected) return;
        String text = frontText == null ? "" : frontText;
        stbHandler.setPanelShowNum(text);
    }

    public void release() {
        if (!isAvailable()) return;
        cancelClockTick();
    }

    public void activateCec() {
        if (!isAvailable()) return;
        if (connected) {
            Log.d("JustekStbHandler", "Call STBHandler::cecActive ...");
            stbHandler.cecActive();
            Log.d("JustekStbHandler", "STBHandler::cecActive DONE");
        }
    }

    public void standbyCec() {
        if (!isAvailable()) return;
        if (connected) {
            Log.d("JustekStbHandler", "Call STBHandler::cecStandby ...");
            stbHandler.cecStandby();
            Log.d("JustekStbHandler", "STBHandler::cecStandby DONE");
        }
    }

    public void closeHdmiOutput() {
        if (!isAvailable()) return;
        if (connected) {
            Log.d("JustekStbHandler", "Call STBHandler::closeHdmiOutput ...");
            stbHandler.closeHdmiOutput();
            Log.d("JustekStbHandler", "STBHandler::closeHdmiOutput DONE");
        }
    }

    public boolean isAvailable() {
        return stbHandler != null;
    }

    public void openHdmiOutput() {
        if (!isAvailable()) return;
        if (connected) {
            Log.d("JustekStbHandler", "Call STBHandler::openHdmiOutput ...");
            stbHandler.openHdmiOutput();
            Log.d("JustekStbHandler", "STBHandler::openHdmiOutput DONE");
        }
    }

    public void setClockMode(boolean clockMode) {
        if (!isAvailable()) return;

        // Leaving clock mode also blanks the panel: frontText is cleared and then posted as "".
        if (!clockMode) {
            frontText = null;
            cancelClockTick();
            showingClock = false;
            scheduleFrontText();
            return;
        }
        // Entering clock mode discards any stored text, so a later refreshDisplay cannot bring it
        // back.
        frontText = null;
        showingClock = clockMode;
        scheduleClockTick();
    }

    public void setFrontText(String frontText) {
        if (!isAvailable()) return;
        this.frontText = frontText;
        cancelClockTick();
        showingClock = false;
        scheduleFrontText();
    }

    /**
     * Called from the connection callback and usable by callers to repaint. It posts work, so the
     * panel updates later on the Handler's thread.
     */
    public void refreshDisplay() {
        if (!isAvailable()) return;
        if (!connected) return;
        if (showingClock) {
            scheduleClockTick();
            return;
        }
        scheduleFrontText();
    }
}
