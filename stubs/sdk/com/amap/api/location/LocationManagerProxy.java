// Stand-in for AMap's location SDK 1.x (com.amap.api.location), not the SDK itself: only what the app uses.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers each request exactly once, on the main looper, from Android's own last known location
 * (network, then gps, then passive). With none, the listener gets null.
 */
public class LocationManagerProxy {
    private static final String[] PROVIDERS = {
            LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private final LocationManager mLocationManager;

    private LocationManagerProxy(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * provider, minTime and minDistance are ignored: there is only the one answer.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location last = lastKnownLocation();
                listener.onLocationChanged(last != null ? new AMapLocation(last) : null);
            }
        });
    }

    /**
     * Nothing to switch: only last known locations are read.
     */
    public void setGpsEnable(boolean enable) {
    }

    private Location lastKnownLocation() {
        for (String provider : PROVIDERS) {
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) return location;
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider: try the next one.
            }
        }
        return null;
    }
}
