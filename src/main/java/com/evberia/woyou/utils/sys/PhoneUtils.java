/*
 * Classifies the active network connection as a two-letter code through the application context:
 * Wi-Fi gives WF, mobile data maps the SIM operator code to CM, CU or CT, and any other state
 * gives OT.
 */
package com.evberia.woyou.utils.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evberia.woyou.WoYouApp;

public class PhoneUtils {

	public static String getMobileType() {
		Context ctx = WoYouApp.getContext();
		String type = "OT";
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectivityInfo = cm
				.getActiveNetworkInfo();
		// 无可用网络时按未知类型处理
		if (connectivityInfo == null) {
			return type;
		}
		if (connectivityInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			type = "WF";
		} else if (connectivityInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager iPhoneManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// An empty operator string, as when no SIM is ready, skips the mapping and keeps OT;
			// codes not listed below also stay OT.
			String iNumeric = iPhoneManager.getSimOperator();
			if (iNumeric.length() > 0) {
				if (iNumeric.equals("46000") || iNumeric.equals("46002")) {
					type = "CM";
				} else if (iNumeric.equals("46001")) {
					type = "CU";
				} else if (iNumeric.equals("46003")) {
					type = "CT";
				}
			}
		}
		return type;
	}
}
