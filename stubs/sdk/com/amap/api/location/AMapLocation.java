// Stand-in for AMap's location SDK 1.x (com.amap.api.location), not the SDK itself: only what the app uses.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.core.AMapLocException;

/**
 * A copy of an Android Location. With no geocoder here, city and district come from the
 * Location's extras ("city", "district") when set, otherwise they are empty strings.
 */
public class AMapLocation extends Location {
    private final String mCity;
    private final String mDistrict;

    public AMapLocation(Location location) {
        super(location);
        Bundle extras = location.getExtras();
        mCity = extras != null ? extras.getString("city", "") : "";
        mDistrict = extras != null ? extras.getString("district", "") : "";
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public AMapLocException getAMapException() {
        // Always code 0 here; the AMap SDK reports failed locations with a nonzero code.
        return new AMapLocException(0);
    }
}
