package com.evberia.woyou.utils.media;

import android.content.Context;
import android.os.Vibrator;

import com.evberia.woyou.WoYouApp;

/**
 * 振动管理类。
 */
public class VibratorManager {

	private VibratorManager() {
	}

	/**
	 * <pre>
	 * 按模式振动
	 * </pre>
	 * @param pattern 交替的停、振时长（毫秒）
	 * @param repeat 从该下标开始重复，-1表示不重复
	 */
	public static void vibrate(long[] pattern, int repeat) {
		Vibrator vibrator = getVibrator();
		// Devices without a vibrator motor silently skip the request.
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(pattern, repeat);
		}
	}

	/**
	 * <pre>
	 * 停止振动
	 * </pre>
	 */
	public static void cancelVibrator() {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			// Cancel is sent whether or not a vibration is running.
			vibrator.cancel();
		}
	}

	private static Vibrator getVibrator() {
		// The service is fetched again on each call from the application context.
		return (Vibrator) WoYouApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
}
