package com.evberia.woyou.framework.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.evberia.woyou.framework.service.LocationService;
import com.evberia.woyou.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Blocking position and address look-ups; call them on a worker thread.
 */
public class LocationImpl {

	private static final String TAG = "LocationImpl";

	private static LocationImpl sInstance;

	private final Context mContext;

	private LocationImpl(Context context) {
		// Only the application context is kept, so the process-wide instance never holds an
		// Activity that was passed in.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so two first calls on different threads still create one instance; the context
	 * given to later calls is ignored.
	 */
	public static synchronized LocationImpl getLocationImpl(Context context) {
		if (sInstance == null) {
			sInstance = new LocationImpl(context);
		}
		return sInstance;
	}

	/**
	 * <pre>
	 * 获取当前位置，先网络定位，失败再用GPS
	 * </pre>
	 */
	public WoYouLocationManager.LocationResult getLocation() {
		return getLocation(false);
	}

	WoYouLocationManager.LocationResult getLocation(boolean gpsFirst) {
		LocationService service = LocationService.get(mContext);
		// Asks the preferred provider first and the other only when it gives nothing; if both fail
		// the result carries a null location.
		Location location = gpsFirst ? service.getLocationByGPS() : service.getLocationByNetwork();
		if (location == null) {
			location = gpsFirst ? service.getLocationByNetwork() : service.getLocationByGPS();
		}
		return new WoYouLocationManager.LocationResult(location);
	}

	/**
	 * <pre>
	 * 经纬度反查地址
	 * </pre>
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @return 地址，查不到时为空串
	 */
	public String getAddress(double latitude, double longitude) {
		// Without a geocoding backend the look-up ends here with "".
		if (!Geocoder.isPresent()) {
			return "";
		}
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.CHINA).getFromLocation(latitude, longitude, 1);
			if (addresses == null || addresses.isEmpty()) {
				return "";
			}
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			// getMaxAddressLineIndex is -1 for an address without lines, giving ""; lines are
			// joined without a separator.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				text.append(address.getAddressLine(i));
			}
			return text.toString();
		} catch (IOException e) {
			Log.error(TAG, "getAddress | " + e.getMessage());
			return "";
		}
	}
}
