// Stand-in for AMap's location SDK 1.x (com.amap.api.location), not the SDK itself: only what the app uses.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    /**
     * Called with null when no location could be found.
     */
    void onLocationChanged(AMapLocation location);
}
