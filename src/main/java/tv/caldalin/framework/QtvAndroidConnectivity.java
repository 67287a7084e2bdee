/*
 * Forwards connectivity-change broadcasts to native code and answers whether Wi-Fi or Ethernet is
 * connected. init stores a context and registers a receiver for CONNECTIVITY_ACTION. Each
 * broadcast calls changeInternetStatus, which calls the native onNetworkStateChanged without
 * passing any network details. All state is held in static fields. release unregisters the
 * receiver and clears the context, and isNetworkConnected requires that init has run with a
 * non-null context.
 */
package tv.caldalin.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class QtvAndroidConnectivity {
    /**
     * Null until init runs and set back to null by release. Both registration and the connectivity
     * lookup use this context.
     */
    private static Context mContext = null;

    /**
     * A single static receiver instance, so the object that unregisterReceiver removes is the same
     * one that was registered.
     */
    private static BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            changeInternetStatus(context);
        }
    };

    static void release() {
        unregisterReceiver();
        mContext = null;
    }

    static void init(Context context) {
        // A null context is ignored, leaving any earlier context and registration in place.
        if (context != null) {
            mContext = context;
            registerReceiver();
        }
    }

    private static void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectivityReceiver, intentFilter);
    }

    /**
     * Native function.
     * Will be called when network state is changed.
     */
    private native static void onNetworkStateChanged();

    /**
     * Will be called when network state is changed.
     * Calls the native notification method.
     */
    public static void changeInternetStatus(Context context) {
        onNetworkStateChanged();
    }

    private static void unregisterReceiver() {
        // The check on the context means that calling release without init, or calling it twice,
        // does nothing.
        if (mContext != null && mConnectivityReceiver != null)
            mContext.unregisterReceiver(mConnectivityReceiver);
    }

    public static boolean isNetworkConnected() {
        // Throws NullPointerException if init has not stored a context.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (connectivityManager != null) {
            // getNetworkInfo returns null when the device has no network of that type, and a null
            // result counts as not connected.
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo eth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            boolean isWifi = (wifi != null && wifi.isConnected());
            boolean isEth = (eth != null && eth.isConnected());
            // Only these two types are checked. For example, Wi-Fi down with Ethernet up gives
            // true, and both down gives false.
            isConnected = isEth || isWifi;
        }

        return isConnected;
    }
}
