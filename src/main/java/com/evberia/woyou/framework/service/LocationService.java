/*
 * Returns a device location for a named provider, falling back to a short blocking listen when the
 * provider has no cached fix. Updates arrive on the main looper and are written into the mLocation
 * field, which getLocation polls and stopListenLocation clears.
 */
package com.evberia.woyou.framework.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

public final class LocationService {
    private static final String TAG = "LocationService";

    private LocationManager mLocationMgr;
    private Context mContext;

    private static LocationService sInstance;

    private LocationService(Context context) {
        mContext = context;
        mLocationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Uses double-checked lazy creation; only the context from the first call is kept, and later
     * contexts are ignored.
     */
    public static LocationService get(Context context) {
        if (sInstance == null) {
            synchronized (LocationService.class) {
                if (sInstance == null) {
                    sInstance = new LocationService(context);
                }
            }
        }
        return sInstance;
    }

    private static final long MIN_TIME = 1 * 60 * 1000;
    private static final float MIN_INSTANCE = 20;

    private void startListenLocation(String locationProvider) {
        // Requests updates no more often than every 60000 ms or every 20 m of movement, with
        // callbacks run on the main looper.
        mLocationMgr.requestLocationUpdates(locationProvider, MIN_TIME, MIN_INSTANCE, mLocationListener, Looper.getMainLooper());
    }

    private void stopListenLocation() {
        mLocationMgr.removeUpdates(mLocationListener);
        // Nulling the field stops a fix from an earlier listen from being taken as a new one.
        mLocation = null;
    }

    private Location mLocation;
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public Location getLocation(String locationProvider) {
        Location location = null;
        boolean isProviderEnabled = mLocationMgr.isProviderEnabled(locationProvider);

        // A disabled provider gives null at once, without any listening.
        if (!isProviderEnabled) {
            return location;
        } else {
            location = mLocationMgr.getLastKnownLocation(locationProvider);
            if (location == null) {
                // stop listen
                stopListenLocation();

                // start listen
                startListenLocation(locationProvider);

                // wait up to 20 * 500ms for the first fix
                int TrySleepNum = 0;
                // The call blocks for up to 10 seconds and returns null if no fix arrives in that
                // time. Because the listener runs on the main looper, a call made on the main
                // thread cannot receive a fix during this wait.
                while (TrySleepNum++ < 20) {
                    SystemClock.sleep(500);
                    // location is updates
                    if (mLocation != null) {
                        location = mLocation;
                        break;
                    }
                }

                if (location != null) {
                    // Once a fix arrives, the result is replaced with the provider's last known
                    // location rather than that fix.
                    location = mLocationMgr.getLastKnownLocation(locationProvider);
                }

                // stop listen
                stopListenLocation();
            }
            return location;
        }
    }

    public Location getLocationByNetwork() {
        return getLocation(LocationManager.NETWORK_PROVIDER);
    }

    public Location getLocationByGPS() {
        return getLocation(LocationManager.GPS_PROVIDER);
    }

}
