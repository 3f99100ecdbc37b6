package com.evberia.woyou.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 调用系统功能
 */
public class SystemFunction {

	/**
	 * 用地图应用显示经纬度所在的位置；没有能打开 geo: 地址的应用时抛出
	 * android.content.ActivityNotFoundException
	 */
	public static void showLocationInGoogleMaps(Context context, String longitude, String latitude) {
		// A geo URI takes latitude first, the reverse of this method's parameter order. The same
		// point is repeated in q so the map places a marker there.
		Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starting an activity from a context that is not an Activity requires a new task; without
		// this flag the start fails.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
