/*
 * Hosts the Qt application inside an Android activity: onCreate inserts a full-screen player
 * SurfaceView and a shutter surface into the Qt layout, binds the platform settings service on
 * matching devices, builds a QtvPlayerProxy and hands it to native code through initializeApp.
 * Surface callbacks pass the player surface to the proxy and switch global deinterlacing on. The
 * setting read before playback is written back when the surface goes away or the activity is
 * destroyed. Broadcast receivers, permission results, memory trims and home intents are relayed to
 * native methods. A static activeInstance keeps one activity per process, and a second instance
 * triggers a restart.
 */
package tv.caldalin.framework;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.bindings.QtActivityEx;
import org.qtproject.qt5.android.bindings.QtApplicationEx;

import platform.settings.IPlatformSettingsService;

/**
 * @class QtvFrameworkActivity
 * @brief GUI thread activity class
 *
 * Owns and manages all Android GUI elements.
 * Manages both Qt and Qtv branches applications lifetime.
 * Provides Qt and Qtv with proxy classes to interact with Android GUI stuff.
 */
public class QtvFrameworkActivity extends QtActivityEx
    implements QtvPlayerProxy.PlaybackView
    , SurfaceHolder.Callback
{
    // Public methods

    @Override
    public void runActionOnUiThread(Runnable action)
    {
        // Lets code running on other threads get work done on the GUI thread, where views may be
        // touched.
        runOnUiThread(action);
    }

    // QtvPlayerProxy.PlaybackView implementation

    @Override
    public int getVerbosityLevel()
    {
        // The level is the QTV_DEBUG_LEVEL environment variable minus one, clamped at zero: unset
        // or non-numeric gives 0, "1" gives 0 and "3" gives 2.
        int level = 0;

        try
        {
            String str = System.getenv("QTV_DEBUG_LEVEL");
            if(str != null)
                level = Math.max(0, Integer.parseInt(str) - 1);
        }
        catch (NumberFormatException e) {}

        return level;
    }

    @Override
    public void bringSurfaceToBack()
    {
        // The Qt delegate is a shared static object; the reorder is skipped when none is set, and
        // PLAYER_SURFACE_ID identifies the view inserted in onCreate.
        QtActivityDelegate delegate = (QtActivityDelegate) QtApplicationEx.m_delegateObject;
        if (delegate != null)
            delegate.bringChildToBack(PLAYER_SURFACE_ID);
    }

    @Override
    public void showShutter(boolean isVisible)
    {
        // GONE rather than INVISIBLE takes the black shutter layer out of layout entirely; while
        // the field is null, before onCreate or after onDestroy, the call does nothing.
        if (shutterSurface != null)
            shutterSurface.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setKeepScreenOn(boolean isKeepOn)
    {
        // The flag is set on the player view, so it holds only while that view is shown; with no
        // surface the call is a no-op.
        if (playerSurface != null)
            playerSurface.setKeepScreenOn(isKeepOn);
    }

    @Override
    public void applyVideoAspectRatio(float aspectRatio, int resizeStrategy, Rect playerRect)
    {
        // Sizes and positions the player SurfaceView inside its parent for the given width/height
        // ratio. Strategies 2 and 3 fit the video inside the player area, 2 also scaling it up to
        // fill; any other value restores full size or the explicit player rect.
        if (playerSurface == null)
            return;
        Log.i(TAG, "Applying video widthheight ratio " + aspectRatio + ". Strategy: " + resizeStrategy);
        View playerView = playerSurface;
        ViewGroup.LayoutParams viewparams = playerView.getLayoutParams();
        // Qt layout params carry absolute x/y offsets; plain params are wrapped later, and only
        // when an offset has to be set.
        org.qtproject.qt5.android.QtLayout.LayoutParams qtparams = null;
        if (viewparams instanceof org.qtproject.qt5.android.QtLayout.LayoutParams)
            qtparams = (org.qtproject.qt5.android.QtLayout.LayoutParams) viewparams;
        View parent = (View) playerView.getParent();

        // By default the player area is the whole parent view, with no offset.
        int wpixels = parent.getWidth();
        int hpixels = parent.getHeight();
        int offsetx = 0;
        int offsety = 0;
        int playerWidth = wpixels;
        int playerHeight = hpixels;

        // compute player rect offsets and size
        if (playerRect != null && !playerRect.isEmpty())
        {
            // A non-empty rect replaces the area, and its top-left corner becomes the offset added
            // when centering.
            offsetx = playerRect.left;
            offsety = playerRect.top;
            playerWidth = playerRect.width();
            playerHeight = playerRect.height();
            Log.v(TAG, "apply player rect " + offsetx + "," + offsety + " " + playerWidth + "x" + playerHeight);
            if (resizeStrategy == 2)
                // no upscaling inside an explicit player rect
                resizeStrategy = 3;
        }
        String msg;
        if (resizeStrategy == 2 || resizeStrategy == 3)
        {
            // Fits by width first, then falls back to height: an area of 1920x1080 with ratio
            // 1.333 gives height 1440, which is too tall, so height becomes 1080 and width
            // (int)(1080*1.333) = 1439.
            hpixels = (int) (playerWidth / aspectRatio);
            if (hpixels > playerHeight)
            {
                hpixels = playerHeight;
                wpixels = (int) (hpixels * aspectRatio);
            }
            else
            {
                wpixels = playerWidth;
            }
            if (resizeStrategy == 2)
            {
                // fit video in player area preserving its aspect ratio,
                // if needed upscale the video to use player area fully
                float rescale = 1.0f;
                // After the fit only one dimension can fall short, so scaling by that shortfall
                // fills it and pushes the other past the area: 1439x1080 in 1920x1080 scales by
                // about 1.334 to roughly 1920x1441. The compound assignment truncates back to int.
                if (wpixels < playerWidth)
                    rescale = (float) playerWidth / wpixels;
                else if (hpixels < playerHeight)
                    rescale = (float) playerHeight / hpixels;
                wpixels *= rescale;
                hpixels *= rescale;
            }
            // Only the size is written here; the x/y below center it, for example a 1439-wide
            // video in 1920 gets x = 240 plus the rect offset, and a 1441 height in 1080 gives y =
            // -180.
            viewparams.width = wpixels;
            viewparams.height = hpixels;
            if (qtparams == null)
            {
                // Plain params cannot hold an offset, so Qt params copied from them take their
                // place and are what gets applied.
                qtparams = new org.qtproject.qt5.android.QtLayout.LayoutParams(viewparams);
                viewparams = qtparams;
            }
            qtparams.x = (playerWidth-wpixels)/2 + offsetx;
            qtparams.y = (playerHeight-hpixels)/2 + offsety;
            msg = "view " + playerWidth + "x" + playerHeight +
                  ", target " + wpixels + "x" + hpixels +
                  ", offset point (" + qtparams.x + ";" + qtparams.y + ")";
        }
        else
        {
            // Without a fit strategy the view takes the full area; a dimension equal to the
            // parent's is stored as MATCH_PARENT, so it keeps following the parent's size.
            if (playerWidth == parent.getWidth())
                playerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            viewparams.width = playerWidth;
            if (playerHeight == parent.getHeight())
                playerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            viewparams.height = playerHeight;
            if (qtparams != null) // reset offset: no strategy
            {
                // The offset becomes the rect's corner, or 0,0 when no rect was given.
                qtparams.x = offsetx;
                qtparams.y = offsety;
            }
            msg = "reset surface size";
        }
        Log.v(TAG, msg);
        playerView.setLayoutParams(viewparams);
        // Passes the player view's bounds to the proxy as the subtitle area.
        playerProxy.setSubtitleArea(getPlayerRect());
    }

    @Override
    public boolean isAudioPassThroughAllowed()
    {
        // Without the platform service, pass-through is allowed; with it, any mode other than PCM
        // allows it, while a null mode or a failed call denies it.
        if (platformSettings == null)
            return true;

        try
        {
            String mode = platformSettings.getDigitalAudioOutputMode();
            return mode != null && !mode.equals("PCM");
        }
        catch (Exception e)
        {
            Log.e(TAG, "cannot get current digital audio output mode", e);
        }
        return false;
    }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Both surfaces share this callback, so each handler first matches the holder; changes to
        // the player surface are only logged.
        if (playerSurface != null && holder == playerSurface.getHolder())
        {
            Log.v(TAG, "player surface changed: format=" + format + ", width=" + width + ", height=" + height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Saves the current deinterlace setting first, then enables deinterlacing and hands the
        // surface to the proxy. surfaceReady lets a later service connection enable deinterlacing
        // if the service was not bound yet. The shutter surface is painted black when it is
        // created.
        if (playerSurface != null && holder == playerSurface.getHolder())
        {
            Log.v(TAG, "player surface created");
            updateDeinterlaceStatus();
            if (playerProxy != null)
            {
                setGlobalDeinterlace(true);
                playerProxy.setSurface(holder.getSurface());
                surfaceReady = true;
            }
        }
        else if (shutterSurface != null && holder == shutterSurface.getHolder())
            fillSurfaceBlack(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Detaches the surface from the proxy, restores the saved deinterlace setting, and clears
        // the query flag so the next surface creation reads the setting afresh.
        if (playerSurface != null && holder == playerSurface.getHolder())
        {
            Log.v(TAG, "player surface destroyed");
            updateDeinterlaceStatus();
            if (playerProxy != null)
                playerProxy.clearSurface();
            surfaceReady = false;
            reapplyDeinterlace();
            deinterlaceQueried = false;
        }
    }

    // QtActivityEx implementation

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The home check runs before any setup, so the launch mode is reported even when this
        // instance restarts below.
        if (isHomeIntent(getIntent()))
            QtvFrameworkStb.notifyLaunchedAsHome();

        ((QtvApplication) getApplication()).prepareActivity();
        super.onCreate(savedInstanceState);
        // activeInstance is static and is cleared only in onDestroy, so a second live instance in
        // the process skips all setup and asks for a restart instead.
        if (activeInstance != null)
        {
            Log.w(TAG, "System tried to start another activity instance in the same process. Restart");
            QtvFrameworkStb.restartMe();
            return;
        }
        activeInstance = this;
        ActivityInfo activityInfo = getActivityInfo();
        // Deinterlace handling stays on unless the manifest metadata sets the flag to false; a
        // null ActivityInfo also leaves it on.
        setupDeinterlace = activityInfo == null || activityInfo.metaData.getBoolean(SETUP_DEINTERLACE_FLAG, true);
        QtActivityDelegate delegate = (QtActivityDelegate) QtApplicationEx.m_delegateObject;
        // The player SurfaceView is inserted as a full-size native child of the Qt layout; its id
        // lets bringSurfaceToBack find it later.
        delegate.insertNativeView(
                    PLAYER_SURFACE_ID,
                    (playerSurface = new SurfaceView(this)),
                    0,0,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        // The shutter surface is created by the delegate and only then looked up by its id.
        delegate.createSurface(
                    SHUTTER_SURFACE_ID,
                    false,
                    0, 0,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    32);
        shutterSurface = findViewById(SHUTTER_SURFACE_ID);

        // Registering this activity on both holders routes their lifecycle to surfaceCreated and
        // surfaceDestroyed.
        playerSurface.getHolder().addCallback(this);
        shutterSurface.getHolder().addCallback(this);

        // Order matters: the proxy must exist before initAppWithStorageDir passes it to native
        // code. Binding is asynchronous, so platformSettings may still be null when the surfaces
        // appear.
        bindPlatformService();
        playerProxy = new QtvPlayerProxy(getApplicationContext(), this, getPlayerRect());
        initAppWithStorageDir();
        QtvFrameworkStb.setActivity(this);
        QtvFrameworkLauncher.initialize(this);
        QtvAndroidConnectivity.init(this);
        QtvAndroidWebViewController.setActivity(this);

        // register time update receiver
        dateTimeReceiver = new DateTimeReceiver();
        // Date, time and timezone changes all lead to the same native notification.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(dateTimeReceiver, filter);

        // register package sync updates receiver
        packageSyncReceiver = new PackageSyncReceiver();
        // These four actions are dispatched by PackageSyncReceiver.
        IntentFilter packageSyncFilter = new IntentFilter();
        packageSyncFilter.addAction(PACKAGE_PROCESSING_INTENT);
        packageSyncFilter.addAction(PACKAGE_TO_INSTALL_INTENT);
        packageSyncFilter.addAction(PACKAGE_TO_REMOVE_INTENT);
        packageSyncFilter.addAction(PACKAGE_DOWNLOADED_INTENT);
        registerReceiver(packageSyncReceiver, packageSyncFilter);
    }

    @Override
    protected void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast reaches native code after
        // deinitializeApp.
        if (dateTimeReceiver != null)
            unregisterReceiver(dateTimeReceiver);
        if (packageSyncReceiver != null)
            unregisterReceiver(packageSyncReceiver);

        deinitializeApp();
        if (platformConnection != null)
        {
            // reset native settings
            reapplyDeinterlace();
            // Unbinding comes after the restore, because the deinterlace write goes through the
            // bound service.
            unbindService(platformConnection);
            platformConnection = null;
        }
        QtvAndroidConnectivity.release();
        QtvFrameworkLauncher.releaseContext();
        QtvAndroidWebViewController.setActivity(null);
        QtvFrameworkStb.setActivity(null);
        playerSurface = null;
        shutterSurface = null;
        // The proxy is destroyed only after native deinitialization.
        if (playerProxy != null)
            playerProxy.destroy();
        // Clearing the static lets a later activity in this process start normally.
        activeInstance = null;
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
            return;

        // A home intent delivered to the running activity is forwarded to native code; other new
        // intents are ignored.
        if (intent.hasCategory(Intent.CATEGORY_HOME))
            onHomePressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Both arrays must pair up by index; a length mismatch drops the whole result.
        if (permissions.length != grantResults.length)
        {
            Log.w(TAG, "permissions request result is corrupted!");
            return;
        }

        List<Integer> permIds = new ArrayList<Integer>();
        List<Boolean> permGranted = new ArrayList<Boolean>();

        // Names are mapped back to indexes into PERMISSIONS and names not in that table are left
        // out, so native code receives parallel arrays of equal length, possibly empty.
        for(int i=0; i < permissions.length; ++i)
        {
            int id = permissionIndex(permissions[i]);
            if (id != -1)
            {
                permIds.add(id);
                permGranted.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }

        onRequestPermissionsResult(requestCode, toIntArray(permIds), toBooleanArray(permGranted));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Playback is reset each time the activity stops.
        if (playerProxy != null)
            playerProxy.reset();
    }

    @Override
    public void onTrimMemory(int level)
    {
        onTrimMemoryRequest(level);
    }

    public boolean needRequestPermission(int permissionId)
    {
        // Runtime permissions exist only from API 23, so earlier releases never need a request;
        // unknown ids also report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        String permission = permissionName(permissionId);
        if (permission == null)
            return false;

        return isPermissionMissing(permission);
    }

    public boolean[] needRequestPermissions(int permissions[])
    {
        // The result is parallel to the input ids; a null input gives null.
        if (permissions == null)
            return null;

        boolean needs[] = new boolean[permissions.length];
        for(int i=0; i < permissions.length; ++i)
            needs[i] = needRequestPermission(permissions[i]);

        return needs;
    }

    public void requestPermission(int permissionId, int requestCode)
    {
        // Ignored below API 23 or for an unknown id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        String permission = permissionName(permissionId);
        if (permission == null)
            return;

        requestPermissions(new String[]{permission}, requestCode);
    }

    public void requestPermissions(int permissionIds[], int requestCode)
    {
        // Unknown ids are dropped before the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionIds == null)
            return;

        List<String> permissions = new ArrayList<String>();
        for(int id : permissionIds)
        {
            String perm = permissionName(id);
            if (perm != null)
                permissions.add(perm);
        }

        requestPermissionsNow(
                permissions.toArray(new String[permissions.size()]), requestCode);
    }

    // Inner classes

    public class DateTimeReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the main thread for each registered date, time or timezone broadcast.
         */
        public void onReceive(Context context, Intent intent)
        {
            onDateTimeChanged();
        }
    }

    public class PackageSyncReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null || intent.getAction() == null)
                return;

            // Only broadcasts naming this app's own package are handled; a missing package extra
            // fails the equals check and is ignored.
            String contextPackage = context.getPackageName();
            String packageName = intent.getStringExtra(EXTRA_PACKAGE);
            if (!contextPackage.equals(packageName))
                return;

            // Broadcasts flagged for automatic handling are skipped.
            boolean forcedHandling = intent.getBooleanExtra(EXTRA_AUTO_HANDLING_FORCED, false);
            if (forcedHandling)
                return; // handled automatically

            String action = intent.getAction();
            if (PACKAGE_PROCESSING_INTENT.equals(action))
            {
                // Progress is rebased to start at zero: min 100, current 150 and max 300 are
                // reported as 50 of 200. Missing extras default to 0, and a missing result
                // defaults to PACKAGE_PROCESSING_OK.
                long progress_min = intent.getLongExtra(EXTRA_PROGRESS_MIN, 0);
                long progress_cur = intent.getLongExtra(EXTRA_PROGRESS_CUR, 0);
                long progress_max = intent.getLongExtra(EXTRA_PROGRESS_MAX, 0);
                int result = intent.getIntExtra(EXTRA_RESULT, PACKAGE_PROCESSING_OK);
                onPackageSyncSelfUpdate(result, progress_cur - progress_min, progress_max - progress_min);
            }
            else if (PACKAGE_TO_INSTALL_INTENT.equals(action))
            {
                // A missing version code is passed on as -1.
                long version_code = intent.getLongExtra(EXTRA_VERSION_CODE, -1);
                onPackageSyncSelfUpdateAvailable(version_code);
            }
            else if (PACKAGE_DOWNLOADED_INTENT.equals(action))
            {
                onPackageSyncSelfUpdateDownloaded();
            }
            else if (PACKAGE_TO_REMOVE_INTENT.equals(action))
            {
                onPackageSyncSelfToBeRemoved();
            }
        }
    }

    // Private methods

    private static boolean isHomeIntent(Intent intent)
    {
        // Only a bare launcher home intent qualifies: MAIN action, HOME as its only category, and
        // no data or type.
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_HOME)
                && intent.getCategories().size() == 1
                && intent.getData() == null
                && intent.getType() == null;
    }

    private String permissionName(int index)
    {
        // Out-of-range ids give null, which callers treat as unknown.
        if (index < 0 || index >= PERMISSIONS.length)
            return null;
        return PERMISSIONS[index];
    }

    private int permissionIndex(String permission)
    {
        // Linear search that returns -1 when the name is not listed.
        for(int i = 0; i < PERMISSIONS.length; ++i)
            if (PERMISSIONS[i].equals(permission))
                return i;
        return -1;
    }

    private int[] toIntArray(List<Integer> list)
    {
        int[] ret = new int[list.size()];
        for(int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }

    private boolean[] toBooleanArray(List<Boolean> list)
    {
        boolean[] ret = new boolean[list.size()];
        for(int i = 0;i < ret.length;i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * Callers check for API 23 before reaching this, since checkSelfPermission exists only from
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isPermissionMissing(String permission)
    {
        return checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Kept in its own method so the API-23 annotation covers only the framework requestPermissions
     * call.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsNow(String[] permissions, int requestCode)
    {
        requestPermissions(permissions, requestCode);
    }

    private void fillSurfaceBlack(SurfaceHolder holder)
    {
        // lockCanvas(null) covers the whole surface, so the shutter is painted fully black once
        // when it is created.
        Surface shutter = holder.getSurface();
        Canvas shutterCanvas = shutter.lockCanvas(null);
        shutterCanvas.drawColor(Color.BLACK);
        shutter.unlockCanvasAndPost(shutterCanvas);
    }

    private Rect getPlayerRect()
    {
        // Bounds are in the parent's coordinates from the last layout pass, and all zero before
        // the first one.
        return new Rect(
                playerSurface.getLeft(), playerSurface.getTop(),
                playerSurface.getRight(), playerSurface.getBottom());
    }

    private void updateDeinterlaceStatus()
    {
        // The platform setting is read once per surface lifetime, and only while the service is
        // bound. Later calls keep the saved value, so enabling deinterlace for playback does not
        // overwrite what will be restored.
        if (!setupDeinterlace)
            return;
        if (!deinterlaceQueried && platformSettings != null)
        {
            deinterlaceQueried = true;
            deinterlaceStatus = getGlobalDeinterlaceStatus();
        }
    }

    private void reapplyDeinterlace()
    {
        // Writes back the saved value only if it was actually read.
        if (deinterlaceQueried)
            setGlobalDeinterlace(deinterlaceStatus);
    }

    private void bindPlatformService()
    {
        // The service is bound only on devices whose manufacturer string matches; elsewhere
        // platformSettings stays null and the deinterlace and audio methods fall back to their
        // defaults.
        if (!"caldalin".equals(Build.MANUFACTURER.toLowerCase()))
            return; // do not try on other platforms

        platformConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Log.v(TAG, "connected platform service");
                // The connection may arrive after the player surface is already up; then the saved
                // state is read now and deinterlacing is enabled late.
                platformSettings = IPlatformSettingsService.Stub.asInterface(service);
                QtvFrameworkStb.setPlatformSettings(platformSettings);
                updateDeinterlaceStatus();
                if (surfaceReady)
                    setGlobalDeinterlace(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                Log.e(TAG, "disconnected from platform service");
                // On disconnect the stub is dropped so calls fall back to defaults until
                // reconnection; the saved deinterlace state is kept.
                QtvFrameworkStb.setPlatformSettings(null);
                platformSettings = null;
            }
        };

        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("tv.caldalin.smlframework",
                "tv.caldalin.smlframework.PlatformSettingsService"));
        // BIND_AUTO_CREATE starts the service if needed, and BIND_IMPORTANT raises its priority
        // while bound.
        bindService(serviceIntent, platformConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
    }

    private void initAppWithStorageDir()
    {
        // External storage is used when mounted, even read-only; otherwise native code gets a null
        // directory.
        String state = Environment.getExternalStorageState();
        String workDir = null;

        if (Environment.MEDIA_MOUNTED.equals(state)
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            workDir = getExternalFilesDir(null).getAbsolutePath();
        }

        Log.i(TAG, "Initialize App with directory " + (workDir != null ? workDir : "(null)"));

        // Hands the directory and the proxy built in onCreate to native code.
        this.initializeApp(workDir, playerProxy);
    }

    private boolean getGlobalDeinterlaceStatus()
    {
        // A failed call and a missing service both read as disabled.
        if (platformSettings != null)
        try
        {
            return platformSettings.isDeinterlaceEnabled();
        }
        catch (Exception e)
        {
            Log.e(TAG, "cannot get global deinterlace status", e);
        }
        return false;
    }

    private void setGlobalDeinterlace(boolean status)
    {
        // Respects the manifest flag; write errors are only logged.
        if (!setupDeinterlace)
            return;
        if (platformSettings != null)
        try
        {
            platformSettings.setDeinterlaceEnabled(status);
        }
        catch (Exception e)
        {
            Log.e(TAG, "cannot set global deinterlace status", e);
        }
    }

    // Native methods

    private native void initializeApp(String workDir, QtvPlayerProxy playerProxy);
    private native void deinitializeApp();
    /**
     * Receives indexes into PERMISSIONS, parallel to the grant flags.
     */
    private native void onRequestPermissionsResult(int requestCode, int[] permissionIndexes, boolean[] granted);
    private native void onPackageSyncSelfUpdateAvailable(long versionCode);
    /**
     * Progress arrives already rebased to zero by PackageSyncReceiver.
     */
    private native void onPackageSyncSelfUpdate(int result, long progressCur, long progressMax);
    private native void onPackageSyncSelfUpdateDownloaded();
    private native void onPackageSyncSelfToBeRemoved();
    private native void onDateTimeChanged();
    private native void onTrimMemoryRequest(int level);
    private native void onHomePressed();

    // Constants

    private static final String TAG = "QtvFrameworkActivity";
    /**
     * Manifest metadata key read in onCreate.
     */
    private static final String SETUP_DEINTERLACE_FLAG = "android.app.setup_deinterlace";
    /**
     * Ids given to the Qt delegate for the player and shutter surfaces.
     */
    private static final int PLAYER_SURFACE_ID = 65535;
    private static final int SHUTTER_SURFACE_ID = 65533;

    private static final String PACKAGE_PROCESSING_INTENT = "tv.caldalin.packagesync.PACKAGE_PROCESSING";
    private static final String PACKAGE_TO_INSTALL_INTENT = "tv.caldalin.packagesync.PACKAGE_TO_INSTALL";
    private static final String PACKAGE_TO_REMOVE_INTENT = "tv.caldalin.packagesync.PACKAGE_TO_REMOVE";
    private static final String PACKAGE_DOWNLOADED_INTENT = "tv.caldalin.packagesync.PACKAGE_DOWNLOADED";
    private static final String EXTRA_PACKAGE = "tv.caldalin.packagesync.EXTRA_PACKAGE";
    private static final String EXTRA_AUTO_HANDLING_FORCED = "tv.caldalin.packagesync.EXTRA_AUTO_HANDLING_FORCED";
    private static final String EXTRA_PROGRESS_MIN = "tv.caldalin.packagesync.EXTRA_PROGRESS_MIN";
    private static final String EXTRA_PROGRESS_CUR = "tv.caldalin.packagesync.EXTRA_PROGRESS_CUR";
    private static final String EXTRA_PROGRESS_MAX = "tv.caldalin.packagesync.EXTRA_PROGRESS_MAX";
    private static final String EXTRA_RESULT = "tv.caldalin.packagesync.EXTRA_RESULT";
    private static final String EXTRA_VERSION_CODE = "tv.caldalin.packagesync.EXTRA_VERSION_CODE";
    /**
     * Result used when the processing broadcast carries no result extra.
     */
    private static final int PACKAGE_PROCESSING_OK = 0;

    // Data members

    private BroadcastReceiver dateTimeReceiver = null;
    private BroadcastReceiver packageSyncReceiver = null;
    private QtvPlayerProxy playerProxy;
    private SurfaceView playerSurface = null;
    private SurfaceView shutterSurface = null;
    private IPlatformSettingsService platformSettings;
    private ServiceConnection platformConnection;
    /**
     * Together with deinterlaceStatus, holds the setting read before playback so that it can be
     * restored.
     */
    private boolean deinterlaceQueried;
    private boolean deinterlaceStatus;
    /**
     * True between handing the player surface to the proxy and that surface's destruction.
     */
    private boolean surfaceReady;
    private boolean setupDeinterlace;
    /**
     * Set in onCreate and cleared in onDestroy, so a second instance in the process can be
     * detected.
     */
    private static QtvFrameworkActivity activeInstance;
    /**
     * Permission ids used by native code are indexes into this array: 0 for read and 1 for write
     * external storage.
     */
    private static final String[] PERMISSIONS =
    {
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
