/*
 * Static bridge between native code and the Android package manager for a launcher front end.
 * initialize always stores the context, but only once enableLauncher has set the flag does it
 * fetch the package manager and display density and register PackageChangeReceiver for package
 * add, change and remove broadcasts; releaseContext undoes this. Launcher queries resolve
 * ACTION_MAIN activities into AppInfo records with a label and PNG icon, and the receiver turns
 * broadcasts into calls to the native onPackage callbacks. Other methods start activities or send
 * explicit intents to the package sync service through the shared static context, so initialize
 * must run before any of them.
 */
package tv.caldalin.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class QtvFrameworkLauncher {
	/**
	 * These three codes are the only values launchSetting maps to a settings screen; any other
	 * value makes it return without starting anything.
	 */
	public static final int ACTION_SETTINGS = 0;
	public static final int ACTION_DISPLAY_SETTINGS = 1;
	public static final int ACTION_WIFI_SETTINGS = 2;

	/**
	 * Every service request below is an explicit intent whose component is built from this package
	 * name and the SyncService class name.
	 */
	public static final String PACKAGESYNC_PKG = "tv.caldalin.packagesync";
	public static final String PACKAGESYNC_SERVICE = PACKAGESYNC_PKG + ".SyncService";
	public static final String ACTION_SET_MANUAL_HANDLE = PACKAGESYNC_PKG + ".SET_MANUAL_HANDLE";
	public static final String ACTION_CHECK_FOR_UPDATES = PACKAGESYNC_PKG + ".CHECK_FOR_UPDATES";
	public static final String ACTION_DOWNLOAD_PACKAGE = PACKAGESYNC_PKG + ".DOWNLOAD_PACKAGE";
	public static final String ACTION_INSTALL_PACKAGE = PACKAGESYNC_PKG + ".INSTALL_PACKAGE";
	public static final String ACTION_REMOVE_PACKAGE = PACKAGESYNC_PKG + ".REMOVE_PACKAGE";
	public static final String EXTRA_PACKAGE = PACKAGESYNC_PKG + ".EXTRA_PACKAGE";
	public static final String EXTRA_ENABLE = PACKAGESYNC_PKG + ".EXTRA_ENABLE";


	/**
	 * Mutable record naming one launchable activity by package and class; label and icon are
	 * filled in afterwards by toAppInfo, and the icon is PNG bytes or stays null.
	 */
	public static class AppInfo {
		private String packageName;
		private String className;
		private String label;
		private byte[] icon;

		public AppInfo(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}

		public String getClassName() {
			return className;
		}

		public byte[] getIcon() {
			return icon;
		}

		public String getLabel() {
			return label;
		}

		public String getPackageName() {
			return packageName;
		}

		/**
		 * Identity is only the package and class pair, with label and icon ignored; a null
		 * argument, or one with a null package or class, gives false.
		 */
		public boolean isSameApp(AppInfo appInfo) {
			if (appInfo == null || appInfo.packageName == null || appInfo.className == null) {
				return false;
			}
			return (appInfo.packageName.equals(packageName) && appInfo.className.equals(className));
		}

		public void setIcon(byte[] icon) {
			this.icon = icon;
		}

		public void setLabel(String label) {
			this.label = label;
		}
	}

	/**
	 * The remove, download, install and manual-handling requests all put this app's own package
	 * name in EXTRA_PACKAGE, while the update check sends no package at all.
	 */
	public static void acceptRemovingPackage() {
		Intent i = new Intent(ACTION_REMOVE_PACKAGE);
		i.setComponent(new ComponentName(PACKAGESYNC_PKG,PACKAGESYNC_SERVICE));
		i.putExtra(EXTRA_PACKAGE, context.getPackageName());
		context.startService(i);
	}

	public static void checkForPackageUpdates() {
		Intent i = new Intent(ACTION_CHECK_FOR_UPDATES);
		i.setComponent(new ComponentName(PACKAGESYNC_PKG,PACKAGESYNC_SERVICE));
		context.startService(i);
	}

	public static void downloadPackageUpdate() {
		Intent i = new Intent(ACTION_DOWNLOAD_PACKAGE);
		i.setComponent(new ComponentName(PACKAGESYNC_PKG,PACKAGESYNC_SERVICE));
		i.putExtra(EXTRA_PACKAGE, context.getPackageName());
		context.startService(i);
	}

	/**
	 * The receiver is unregistered only when enabled, mirroring initialize, which registers it
	 * only when enabled; the context is cleared either way.
	 */
	static void releaseContext() {
		if (enabled) {
			context.unregisterReceiver(packageReceiver);
			packageReceiver = null;
			densityDpi = 0;
			packageManager = null;
		}
		context = null;
	}

	/**
	 * When a context was stored earlier while disabled, initialize runs again here, so the package
	 * manager and receiver are set up without another call from the host.
	 */
	public static void enableLauncher() {
		enabled = true;
		if (context != null) {
			Log.i("QtvFrameworkLauncher", "Initialize Launcher one more time");
			initialize(context);
		}
	}

	/**
	 * Tries the device density first and then density 0, which lets the resources choose their
	 * default; null means neither lookup found a drawable.
	 */
	private static byte[] getIconPngBytes(Resources pkgRes, int iconId) {
		Drawable drawable = pkgRes.getDrawableForDensity(iconId, densityDpi);
		if (drawable == null) {
			drawable = pkgRes.getDrawableForDensity(iconId, 0);
			if (drawable == null) {
				return null;
			}
		}

		Bitmap bitmap = null;
		// A BitmapDrawable already holds a bitmap, while any other drawable is rendered onto a new
		// ARGB_8888 bitmap at its intrinsic width and height.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	static void initialize(Context ctx) {
		if (ctx == null) {
			return;
		}
		// The context is kept before the enabled check so that a later enableLauncher can complete
		// setup with it.
		context = ctx;

		if (!enabled) {
			return;
		}
		packageManager = context.getPackageManager();

		densityDpi = context.getResources().getDisplayMetrics().densityDpi;

		packageReceiver = new PackageChangeReceiver();

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a "package:" data URI, and an IntentFilter with a data scheme
		// set matches only intents whose data has that scheme.
		intentFilter.addDataScheme("package");

		context.registerReceiver(packageReceiver, intentFilter);
	}

	/**
	 * Returns null when the package is unknown, the entry point does not resolve, or the activity
	 * declares no icon resource (id 0).
	 */
	public static byte[] getApplicationIcon(String packageName, String entryPointName) {
		try {
			Resources pkgRes = packageManager.getResourcesForApplication(packageName);
			ResolveInfo resolveInfo = packageManager.resolveActivity(createLaunchIntent(packageName, entryPointName), 0);

			int iconId = resolveInfo != null ? resolveInfo.activityInfo.getIconResource() : 0;
			if (iconId > 0) {
				return getIconPngBytes(pkgRes, iconId);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("QtvFrameworkLauncher", "Can't get app info (and icon) for " + packageName, e);
		}

		return null;
	}

	/**
	 * Unlike getApplicationsListForPackage, this does not check packageManager for null, so it
	 * needs initialize to have run while enabled.
	 */
	public static AppInfo getApplicationInfo(String packageName, String entryPointName) {
		ResolveInfo resolveInfo = packageManager.resolveActivity(createLaunchIntent(packageName, entryPointName), 0);
		if (resolveInfo != null) {
			return toAppInfo(resolveInfo);
		}
		return null;
	}

	public static AppInfo[] getApplicationsList() {
		return getApplicationsListForPackage(null);
	}

	public static AppInfo[] getApplicationsListForPackage(String packageName) {
		if (packageManager == null || context == null) {
			return null;
		}
		// Example on a leanback device with packageName null: leanback activities from packages A
		// and B, plus default-launcher activities from B and C, give A, B and the activities of C;
		// B keeps only its leanback entries.
		boolean isLeanback = QtvFrameworkStb.isLeanbackDevice();

		List<ResolveInfo> activities = queryLauncherActivities(
				isLeanback ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER, packageName);
		if (isLeanback) {
			if (activities == null || activities.isEmpty()) {
				// For leanback display and leanback apps we can launch from default launcher category.
				activities = queryLauncherActivities(Intent.CATEGORY_LAUNCHER, packageName);
			} else if (packageName == null) {
				// For leanback display we add both leanback and default-launcher apps.
				HashSet<String> uniquePkgs = new HashSet<String>();
				for (ResolveInfo info : activities) {
					uniquePkgs.add(info.activityInfo.packageName);
				}
				// Non-leanback apps for ALL packages.
				List<ResolveInfo> defaultActivities = queryLauncherActivities(Intent.CATEGORY_LAUNCHER, null);
				if (defaultActivities != null) {
					for (ResolveInfo info : defaultActivities) {
						if (!uniquePkgs.contains(info.activityInfo.packageName)) {
							activities.add(info);
						}
					}
				}
			}
		}
		if (activities != null && !activities.isEmpty()) {
			Log.i("QtvFrameworkLauncher", "Load " + Integer.toString(activities.size()) + " packages...");

			AppInfo[] packages = new AppInfo[activities.size()];

			for (int i = 0; i < activities.size(); ++i) {
				ResolveInfo info = activities.get(i);

				// The host's own activity is left out, but its slot stays null, so the returned
				// array can hold null elements, which containsApp skips.
				if (info.activityInfo.packageName.equals(context.getApplicationInfo().packageName)
						&& info.activityInfo.name.equals(context.getClass().getName())) {
					continue;
				}

				// The length of the returned array always equals the number of resolved
				// activities, including any slot left null above.
				if (info != null) {
					packages[i] = toAppInfo(info);
				}
			}

			return packages;
		}

		Log.e("QtvFrameworkLauncher", "Can't obtain applications list");

		return null;
	}

	/**
	 * Uses the platform's default app icon through this app's resources, so it depends only on
	 * context, not on the enabled setup.
	 */
	public static byte[] getDefaultApplicationIcon() {
		Resources pkgRes = context.getResources();
		return getIconPngBytes(pkgRes, android.R.mipmap.sym_def_app_icon);
	}

	private static boolean containsApp(AppInfo app, AppInfo[] apps) {
		if (app == null || apps == null) {
			return false;
		}
		for (AppInfo other : apps) {
			if (other != null && other.isSameApp(app)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The label is always set, while the icon stays null when the activity has no icon resource or
	 * the package's resources cannot be found.
	 */
	private static AppInfo toAppInfo(ResolveInfo resolveInfo) {
		AppInfo appInfo = new AppInfo(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		appInfo.setLabel(resolveInfo.loadLabel(packageManager).toString());

		try {
			Resources pkgRes = packageManager.getResourcesForApplication(appInfo.getPackageName());
			int iconId = resolveInfo.activityInfo.getIconResource();
			if (iconId > 0) {
				appInfo.setIcon(getIconPngBytes(pkgRes, iconId));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("QtvFrameworkLauncher", "Can't load resources (package not found) for " + appInfo.getPackageName(), e);
		}
		return appInfo;
	}

	public static void installPackageUpdate() {
		Intent i = new Intent(ACTION_INSTALL_PACKAGE);
		i.setComponent(new ComponentName(PACKAGESYNC_PKG,PACKAGESYNC_SERVICE));
		i.putExtra(EXTRA_PACKAGE, context.getPackageName());
		context.startService(i);
	}

	/**
	 * True only when the context is the Activity itself and its intent is exactly ACTION_MAIN with
	 * the single HOME category and no data or type, the shape the system uses to start a home
	 * screen.
	 */
	public static boolean isStartedAsLauncher() {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			Intent intent = activity.getIntent();
			if (intent != null
					&& Intent.ACTION_MAIN.equals(intent.getAction())
					&& intent.hasCategory(Intent.CATEGORY_HOME)
					&& intent.getCategories().size() == 1
					&& intent.getData() == null
					&& intent.getType() == null
					) {
				return true;
			}
		}
		return false;
	}

	private static Intent createLaunchIntent(String packageName, String entryPointName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(packageName, entryPointName);
		return intent;
	}

	/**
	 * A null packageName queries all installed packages; otherwise the query is limited to that
	 * package.
	 */
	private static List<ResolveInfo> queryLauncherActivities(String category, String packageName) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(category);
		if (packageName != null) {
			mainIntent.setPackage(packageName);
		}
		return packageManager.queryIntentActivities(mainIntent, 0);
	}

	/**
	 * Opens the system app-details screen for the package by sending a "package:" URI with the
	 * settings action.
	 */
	public static void launchAppDetailsSetting(String packageName) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null);
		intent.setData( Uri.parse("package:" + packageName));
		context.startActivity(intent);
	}

	public static void launchApplication(String packageName, String entryPointName) {
		Intent launchIntent = createLaunchIntent(packageName, entryPointName);
		context.startActivity(launchIntent);
	}

	/**
	 * The arguments reach the started activity as a CharSequence array extra under the key "args".
	 */
	public static void launchApplicationWithArgs(String packageName, String entryPointName, String[] args) {
		Intent launchIntent = createLaunchIntent(packageName, entryPointName);

		Bundle extras = new Bundle();
		extras.putCharSequenceArray("args", args);

		launchIntent.putExtras(extras);
		context.startActivity(launchIntent);
	}

	public static void launchSetting(int action) {
		String settingName = null;
		switch (action) {
		case ACTION_SETTINGS:
			settingName = android.provider.Settings.ACTION_SETTINGS;
			break;
		case ACTION_DISPLAY_SETTINGS:
			settingName = android.provider.Settings.ACTION_DISPLAY_SETTINGS;
			break;
		case ACTION_WIFI_SETTINGS:
			settingName = android.provider.Settings.ACTION_WIFI_SETTINGS;
			break;
		}

		if (settingName == null) {
			return;
		}

		Intent intent = new Intent(settingName, null);
		context.startActivity(intent);
	}

	private static native void onPackageChanged(String packageName, AppInfo[] addedEntryPoints, AppInfo[] removedEntryPoints, boolean sameEntryPointsAsBefore);

	private static native void onPackageAdded(String packageName, AppInfo[] addedEntryPoints);

	private static native void onPackageRemoved(String packageName);

	/**
	 * Queries CATEGORY_DEFAULT rather than a launcher category and returns the class name of the
	 * first match, or null when the package has none.
	 */
	public static String resolveApplication(String packageName) {
		List<ResolveInfo> activities = queryLauncherActivities(Intent.CATEGORY_DEFAULT, packageName);
		if (activities != null && !activities.isEmpty()) {
			ResolveInfo info = activities.get(0);
			if (info != null) {
				return info.activityInfo.name;
			}
		}
		return null;
	}

	public static void setPackageUpdateManualHandling(boolean enable) {
		Intent i = new Intent(ACTION_SET_MANUAL_HANDLE);
		i.setComponent(new ComponentName(PACKAGESYNC_PKG,PACKAGESYNC_SERVICE));
		i.putExtra(EXTRA_ENABLE, enable);
		i.putExtra(EXTRA_PACKAGE, context.getPackageName());
		context.startService(i);
	}

	public static boolean viewUri(String uri, String packageName, String mimeType) {
		if (uri == null) {
			Log.e("QtvFrameworkLauncher", "viewUri: uri is null");
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		if (packageName != null) {
			intent.setPackage(packageName);
		}
		if (mimeType != null) {
			// setType() alone would clear the data set above
			intent.setDataAndType(Uri.parse(uri), mimeType);
		}

		// Checking resolution first makes the method return false instead of calling startActivity
		// with an intent that no app can handle.
		if (intent.resolveActivity(packageManager) != null) {
			context.startActivity(intent);
			return true;
		} else {
			Log.w("QtvFrameworkLauncher", "viewUri: Can't found suitable app for uri " + uri
					+ (packageName != null ? " package " + packageName : "")
					+ (mimeType != null ? " type " + mimeType : ""));
		}
		return false;
	}

	/**
	 * context is set by initialize even when disabled, while packageManager, densityDpi and
	 * packageReceiver are set only by an enabled initialize and reset by releaseContext.
	 */
	private static Context context;
	private static boolean enabled;
	private static PackageManager packageManager;
	private static int densityDpi;

	private static PackageChangeReceiver packageReceiver;

	public static class PackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Uri data = intent.getData();
			// The package name is the part of the "package:" URI after the scheme.
			String packageName = data.getSchemeSpecificPart();

			if (packageName == null || packageName.isEmpty()) {
				Log.e("QtvFrameworkLauncher", "Received empty intent. Action " + action);
				return;
			}

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				AppInfo[] entryPoints = getApplicationsListForPackage(packageName);

				if (entryPoints != null) {
					// EXTRA_REPLACING marks an update of an installed package, so it is reported
					// as a change with the current entry points, not as a new package.
					if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
						onPackageChanged(packageName, entryPoints, null, true);
					} else {
						onPackageAdded(packageName, entryPoints);
					}
				}
			} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
				String[] changedComponents = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
				// A missing or empty component list, or a first entry equal to the package name
				// itself, is treated as a change to the whole package.
				if (changedComponents == null || changedComponents.length == 0 || changedComponents[0].equals(packageName)) {
					Log.i("QtvFrameworkLauncher", "Entire package " + packageName + " was changed");
					AppInfo[] entryPoints = getApplicationsListForPackage(packageName);
					if (entryPoints != null) {
						onPackageChanged(packageName, entryPoints, null, true);
					} else {
						// No launchable entry points left in the package
						onPackageRemoved(packageName);
					}
					return;
				}

				// Example: components Main and Old change, Main still resolves and is in the
				// package's entry list, Old no longer resolves; Main goes to the same list and Old
				// goes to the removed list as a bare AppInfo with no label or icon.
				ArrayList<AppInfo> sameEntriesList = new ArrayList<AppInfo>();
				ArrayList<AppInfo> removedEntriesList = new ArrayList<AppInfo>();

				AppInfo[] entryPoints = getApplicationsListForPackage(packageName);
				for (int i = 0; i < changedComponents.length; i++) {
					AppInfo entry = getApplicationInfo(packageName, changedComponents[i]);
					if (entry != null && containsApp(entry, entryPoints)) {
						sameEntriesList.add(entry);
					} else {
						removedEntriesList.add(new AppInfo(packageName, changedComponents[i]));
					}
				}
				// The final false tells native code that the entry points differ from before,
				// unlike the whole-package and replacing cases, which pass true.
				onPackageChanged(packageName, sameEntriesList.toArray(new AppInfo[sameEntriesList.size()]), removedEntriesList.toArray(new AppInfo[removedEntriesList.size()]), false);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// A removal that is part of an update is ignored, because the ADDED broadcast with
				// EXTRA_REPLACING that follows reports it as a change.
				if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					return;
				}
				onPackageRemoved(packageName);
			}
		}
	}
}
