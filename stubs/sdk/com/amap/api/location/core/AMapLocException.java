// Stand-in for AMap's location SDK 1.x (com.amap.api.location), not the SDK itself: only what the app uses.
package com.amap.api.location.core;

/**
 * Error state of a location result; code 0 means no error.
 */
public class AMapLocException extends Exception {
    private final int mErrorCode;

    public AMapLocException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
