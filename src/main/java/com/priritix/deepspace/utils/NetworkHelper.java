/*
 * Static connectivity checks built on the system ConnectivityManager.
 */
package com.priritix.deepspace.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Both checks look only at the active network; with none, both are false.
 */
public class NetworkHelper {

    public static boolean isOnline(Context context) {
        NetworkInfo netInfo = getActiveNetworkInfo(context);
        // isConnected leaves out a network that is still connecting, so the result is true only
        // once data can flow.
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo netInfo = getActiveNetworkInfo(context);
        // Example: on connected mobile data, isOnline is true and isWifi is false.
        return netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
