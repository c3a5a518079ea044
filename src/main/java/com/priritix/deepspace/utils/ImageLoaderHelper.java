/*
 * Turns a filesystem path into a file URI string by prefixing the scheme.
 */
package com.priritix.deepspace.utils;

public class ImageLoaderHelper {
    public static String formatPath(String path) {
        return "file://" + path;
    }
}
