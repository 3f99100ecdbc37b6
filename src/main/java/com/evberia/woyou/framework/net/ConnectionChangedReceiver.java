/*
 * Reacts to boot, shutdown and connectivity broadcasts, and classifies the current network for the
 * rest of the app. onReceive calls checknet on every non-null intent, which returns a status code
 * and refreshes the static 3G and Wi-Fi flags read by is3GOrWifi and isWifi. On a connectivity
 * change with a usable network, the receiver compares the local IP with the one remembered by
 * isIpChanged. If the IP moved, it resets the service session and any call before passing the
 * status code to the app. The static flags and the last IP are shared by every instance and
 * caller.
 */
package com.evberia.woyou.framework.net;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.net.nd.MultiPartUploader;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.ui.util.TrafficStatsObserver;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.NetUtils;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.huawei.basic.android.im.logic.voip.VoipLogic;

/**
 * 网络状态变化监听类
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionChangedReceiver";
    /**
     * 是否是3G网络或是WIFI网络
     */
    private static boolean is3G = false, isWifi = false;

    /**
     * Last local IP stored by isIpChanged; null until it first sees a non-empty address.
     */
    private static String currentIp;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the null-intent check, so it runs even for a null intent.
        TrafficStatsObserver.getInstance().setChanged();
        if (null == intent) {
            return;
        }
        // Called before the action is checked, so the 3G and Wi-Fi flags are refreshed for boot
        // and shutdown broadcasts too, not only for connectivity ones.
        int netStatus = checknet(context);
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))// 手机开机
        {
            if (WoYouApp.getContext() != null) {
                WoYouApp.getContext().bindService(true);
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            AccountModel account = WoYouApp.getAccount();
            // Logout is sent only when no account is stored or auto-login is 0; any other
            // auto-login value skips the logout message.
            if (account == null || account.getAutoLogin() == 0) {
                WoYouApp.notifyMessage(Constants.LOGOUT, null, false);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Log.debug(TAG, "XMPP_网络有变更");
            // 清除上传引擎的资源，使其重建
            MultiPartUploader.release();
            // Only status 103 checks the IP, so the remembered IP is not refreshed while the
            // status is 100, 102 or 114.
            if (103 == netStatus) {
                if (isIpChanged()) { // ip地址若改变，则先断开引擎
                    // Steps run in turn: reset user status, hang up any call in progress, then
                    // deregister. An exception skips the remaining steps, is logged, and the
                    // status is still sent below.
                    try {
                        if (null != WoYouApp.getServiceEntry())
                            WoYouApp.getServiceEntry().resetUserStatus();
                        // 释放voip资源
                        if (!CallModeManager.isCallNoneMode()) {
                            VoipLogic.getInstance().doHangUpIfNeeded();
                        }
                        WoYouApp.getServiceEntry().deregister();
                    } catch (Exception e) {
                        Log.error(TAG, "XMPP_", e + "");
                    }
                }
            }
            // Every connectivity change reports the raw code from checknet (100, 102, 103 or 114),
            // whether or not the IP changed.
            WoYouApp.notifyMessage(netStatus, null, false);
        }
    }

    /**
     * 返回网络连接状态信息
     * 
     * @param context
     *            当前上下文
     * @return 当前网络状态<br>
     *         100表示上下文为空 <br>
     *         102表示无网 <br>
     *         114表示使用WAP方式上网 <br>
     *         103表示使用NET或WIFI方式上网
     */
    public static int checknet(Context context) {
        if (null == context) {
            return 100;
        }
        // Stays 102 when the connectivity service is missing or no active network is connected.
        // When the service is missing, the flags keep their old values.
        int netType = 102;
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != conManager) {
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if (null != netInfo && netInfo.isAvailable() && netInfo.isConnected()) {
                // Cleared here so that only the non-mobile branch can set it.
                isWifi = false;
                // 网络可用
                netType = 103;
                // 是否是移动网络
                if (ConnectivityManager.TYPE_MOBILE == netInfo.getType()) {
                    Cursor cursor = null;
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        final String CURRENT_APN_URI = "content://telephony/carriers/preferapn";
                        // Reads the preferred APN. If the cursor is null or empty, 103 stands.
                        cursor = resolver.query(Uri.parse(CURRENT_APN_URI), null, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // The apn column is used, falling back to user when it is blank.
                            // Example: a value of example.wap contains "wap" after lower-casing
                            // and gives 114, while example.net leaves 103.
                            String mobileNet = cursor.getString(cursor.getColumnIndex("apn"));
                            if (StringUtil.isNullOrEmpty(mobileNet)) {
                                mobileNet = cursor.getString(cursor.getColumnIndex("user"));
                            }
                            if (!StringUtil.isNullOrEmpty(mobileNet)) {
                                if (mobileNet.toLowerCase().contains("wap")) {
                                    // 是WAP上网
                                    netType = 114;
                                    Log.debug(TAG, "当前网络为wap网络");
                                } else {
                                    // 是NET上网
                                    Log.debug(TAG, "当前网络为net 网络");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the APN lookup keeps the type decided so far; the 3G
                        // flag is still judged below.
                    } finally {
                        DatabaseHelper.closeCursor(cursor);
                    }
                    // 设置是否是3G网络
                    String netInfoName = netInfo.toString().toUpperCase();
                    // 3G is judged from the NetworkInfo text after upper-casing: any of HSPA,
                    // UMTS, EVDO or HSDPA sets the flag.
                    if (netInfoName.contains("HSPA") || netInfoName.contains("UMTS")
                            || netInfoName.contains("EVDO") || netInfoName.contains("HSDPA")) {
                        is3G = true;
                    } else {
                        is3G = false;
                    }

                } else {
                    // Wifi网络
                    isWifi = true;
                    // Any connected non-mobile type, not only Wi-Fi, lands here and sets isWifi.
                    is3G = false;
                }
            } else {
                // 无网情况
                isWifi = false;
                is3G = false;
            }
        }
        return netType;
    }

    /**
     * 当前网络是否为3G或Wifi网络
     * 
     * @return 是3G或者Wifi网络则返回true，否则返回false
     */
    public static boolean is3GOrWifi() {
        // Reflects the flags from the most recent checknet call; it does not query the system
        // itself.
        return is3G || isWifi;
    }

    /**
     * 当前网络是否为Wifi网络
     * 
     * @return 是Wifi网络则返回true，否则返回false
     */
    public static boolean isWifi() {
        return isWifi;
    }

    /**
     * 是否有网络连接
     * 
     * @return
     */
    public static boolean isNet() {
        int netStatus = checknet(WoYouApp.getContext());
        // Re-queries the network, which also refreshes the flags; a WAP connection (114) returns
        // false here.
        return (103 == netStatus);
    }

    /**
     * 判断ip地址是否改变
     * 
     * @return
     */
    public static boolean isIpChanged() {
        boolean isChanged = false;
        String tmpIP = NetUtils.getLocalIpAddress();
        Log.info(TAG, "VOIP_IP 上次 ", currentIp);
        Log.info(TAG, "VOIP_IP 当前 ", tmpIP);
        // Changed means a non-blank IP that differs from the stored one. The first call, with
        // currentIp still null, reports true for any real IP, and a null or empty IP reports
        // false.
        if ((tmpIP != null) && (tmpIP.trim().length() > 0) && !tmpIP.equals(currentIp)) {
            isChanged = true;
            Log.info(TAG, "XMPP_VOIP_IP_ IP改变...");
        } else {
            isChanged = false;
            Log.info(TAG, "XMPP_VOIP_IP_ ip未变");
        }
        // Stores every non-empty result, so each call resets the baseline and a second call with
        // the same IP returns false. A null or empty result keeps the previous IP.
        if (!"".equals(tmpIP) && null != tmpIP) {
            currentIp = tmpIP;
        }
        return isChanged;
    }
}
