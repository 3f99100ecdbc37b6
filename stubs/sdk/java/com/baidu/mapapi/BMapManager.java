/*
 * Stand-in for the Baidu map SDK's BMapManager: the SDK engine each MapView needs. There is no
 * Baidu server here, so the key is only checked for being present; the network state comes from
 * the device's connectivity. Written for this project from the calls its code makes.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class BMapManager {

    private static final String TAG = "BMapManager";

    /** Permission error: the key was refused. */
    public static final int E_PERMISSION_KEY_ERROR = 300;

    /** Network error: no network. */
    public static final int E_NETWORK_ERROR = 2;

    private final Context context;

    private String key;

    public BMapManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Registers the key. The listener hears only of trouble: a missing key (300), no network.
     *
     * @return whether the engine could be set up
     */
    public boolean init(String strKey, MKGeneralListener generalListener) {
        this.key = strKey;
        if (generalListener != null) {
            if (strKey == null || strKey.trim().length() == 0) {
                generalListener.onGetPermissionState(E_PERMISSION_KEY_ERROR);
            }
            if (!isNetworkConnected()) {
                generalListener.onGetNetworkState(E_NETWORK_ERROR);
            }
        }
        Log.d(TAG, "init key " + strKey);
        return true;
    }

    /**
     * @return false when init has not registered a key
     */
    public boolean start() {
        if (key == null) {
            Log.w(TAG, "start before init");
            return false;
        }
        return true;
    }

    public void destroy() {
        key = null;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
