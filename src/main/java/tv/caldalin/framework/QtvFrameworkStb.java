package tv.caldalin.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import platform.settings.IPlatformSettingsService;
import tv.caldalin.framework.stb.FrontPanelController;

/**
 * Static bridge between the host and the box: the values the host sets for the player (user agent,
 * CAS), whether the app was started as home, the restart, the front panel and the platform
 * settings service.
 */
public class QtvFrameworkStb {
    private static final String TAG = "QtvFrameworkStb";

    private static Activity activity;
    private static FrontPanelController frontPanel;
    private static volatile IPlatformSettingsService platformSettings;

    private static volatile String userAgent;
    private static volatile int activeCasType = -1;
    private static volatile Map<String, String> activeCasOptions;
    private static final Set<Integer> casDelegates = new HashSet<>();
    private static volatile boolean startedAsHome;

    // Activity and platform service

    /**
     * The current activity, or null when it is destroyed. The front panel is made for a new
     * activity and released with it.
     */
    public static synchronized void setActivity(Activity newActivity) {
        if (frontPanel != null) {
            frontPanel.release();
            frontPanel = null;
        }
        activity = newActivity;
        if (activity != null)
            frontPanel = new FrontPanelController(activity, Build.MANUFACTURER);
    }

    public static void setPlatformSettings(IPlatformSettingsService settings) {
        platformSettings = settings;
    }

    /** Releases the front panel and the platform settings; the activity stays for a restart. */
    static synchronized void release() {
        if (frontPanel != null) {
            frontPanel.release();
            frontPanel = null;
        }
        platformSettings = null;
    }

    // Values the host sets

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /** -1: no CAS, 1: Widevine. */
    public static void setActiveCasType(int casType) {
        activeCasType = casType;
    }

    public static int getActiveCasType() {
        return activeCasType;
    }

    /** Options of the active CAS, such as "-url" and "-token". */
    public static void setActiveCasOptions(Map<String, String> options) {
        activeCasOptions = options;
    }

    public static Map<String, String> getActiveCasOptions() {
        return activeCasOptions;
    }

    /** Whether the host answers the DRM requests of that CAS type itself. */
    public static void setCasDelegate(int casType, boolean hasDelegate) {
        synchronized (casDelegates) {
            if (hasDelegate)
                casDelegates.add(casType);
            else
                casDelegates.remove(casType);
        }
    }

    public static boolean hasCasDelegate(int casType) {
        synchronized (casDelegates) {
            return casDelegates.contains(casType);
        }
    }

    // Start as home and restart

    public static void setStartedAsHome() {
        startedAsHome = true;
    }

    /** The activity was launched by a home intent. */
    public static void notifyLaunchedAsHome() {
        Log.i(TAG, "Launched as home");
        setStartedAsHome();
    }

    /**
     * Starts the app again (as home when it was started as home, else its launch activity) and
     * ends this process.
     */
    public static void restartMe() {
        Context context;
        synchronized (QtvFrameworkStb.class) {
            context = activity;
        }
        if (context != null) {
            Intent intent;
            if (startedAsHome) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setPackage(context.getPackageName());
            } else {
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.i(TAG, "Restart with " + intent);
            context.startActivity(intent);
        } else {
            Log.e(TAG, "No activity to restart from");
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static synchronized boolean isLeanbackDevice() {
        return activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    // Front panel

    public static synchronized void setFrontPanelClockMode(boolean clockMode) {
        if (frontPanel != null)
            frontPanel.setClockMode(clockMode);
    }

    public static synchronized void setFrontPanelText(String text) {
        if (frontPanel != null)
            frontPanel.setFrontText(text);
    }

    public static synchronized void activateCec() {
        if (frontPanel != null)
            frontPanel.activateCec();
    }

    public static synchronized void standbyCec() {
        if (frontPanel != null)
            frontPanel.standbyCec();
    }

    public static synchronized void openHdmiOutput() {
        if (frontPanel != null)
            frontPanel.openHdmiOutput();
    }

    public static synchronized void closeHdmiOutput() {
        if (frontPanel != null)
            frontPanel.closeHdmiOutput();
    }

    // Platform settings

    /** The box model from the platform settings service, or null without it. */
    public static String getModel() {
        IPlatformSettingsService settings = platformSettings;
        if (settings != null)
        try {
            return settings.getModel();
        } catch (Exception e) {
            Log.e(TAG, "cannot get model", e);
        }
        return null;
    }

    public static void setSettingValue(String name, int value) {
        IPlatformSettingsService settings = platformSettings;
        if (settings != null)
        try {
            settings.setSettingValue(name, value);
        } catch (Exception e) {
            Log.e(TAG, "cannot set setting " + name, e);
        }
    }

    public static void resetSettings() {
        IPlatformSettingsService settings = platformSettings;
        if (settings != null)
        try {
            settings.resetSettings();
        } catch (Exception e) {
            Log.e(TAG, "cannot reset settings", e);
        }
    }
}
