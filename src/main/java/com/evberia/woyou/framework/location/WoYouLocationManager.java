package com.evberia.woyou.framework.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.evberia.woyou.utils.Log;

/**
 * Finds the device's position off the main thread and hands the result back on it.
 */
public class WoYouLocationManager {

	private static final String TAG = "WoYouLocationManager";

	/**
	 * 定位结果回调，在主线程调用
	 */
	public interface LocationDataListenr {
		void onLocationResult(LocationResult locationResult);
	}

	/**
	 * 定位进度回调：开始时为true，结束时为false
	 */
	public interface LocationProgressListenr {
		void onLocationProgress(boolean show);
	}

	/**
	 * 定位结果，定位失败时位置为空
	 */
	public static class LocationResult {
		private final Location location;

		public LocationResult(Location location) {
			this.location = location;
		}

		public Location getLocation() {
			return location;
		}
	}

	public WoYouLocationManager() {
	}

	/**
	 * <pre>
	 * 获取当前位置
	 * </pre>
	 * @param progressListener 进度回调，可为空
	 * @param context 上下文
	 * @param gpsFirst 为true时先用GPS定位，否则先用网络定位
	 * @param dataListener 结果回调
	 */
	public void getCurrentLocation(final LocationProgressListenr progressListener, Context context,
			final boolean gpsFirst, final LocationDataListenr dataListener) {
		// Results are posted to the main looper, so listeners run on the main thread whichever
		// thread calls this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		final LocationImpl locationImpl = LocationImpl.getLocationImpl(context);
		if (progressListener != null) {
			// Sent on the caller's thread before the worker starts, so progress true always comes
			// before progress false.
			progressListener.onLocationProgress(true);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking look-up, kept off the caller's thread.
				final LocationResult result = locationImpl.getLocation(gpsFirst);
				Log.debug(TAG, "getCurrentLocation | " + result.getLocation());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (progressListener != null) {
							// Progress false comes just before the result, in the same main-thread
							// post. dataListener is called without a null check, so it must be
							// given.
							progressListener.onLocationProgress(false);
						}
						dataListener.onLocationResult(result);
					}
				});
			}
		}, TAG).start();
	}
}
