/*
 * Device details for requests: device_type holds the OS release, for example "Android 9",
 * app_version is fixed text, and udid and source start null.
 */
package com.priritix.deepspace.models;

import android.os.Build;

public class Device {

    public String udid;
    public String device_type = String.format("Android %s", Build.VERSION.RELEASE);
    public String app_version = String.format("Android %s", "0.9.6");
    public String source;

    public static class Wrap {
        public Device device;
    }
}
