/*
 * Static lookups named after the Global acoustics values; each returns null for any address.
 */
package com.priritix.deepspace.processor;

public class AudioParams {

    public static String high(String address){
        return null;
    }

    public static String low(String address){
        return null;
    }

    public static String normal(String address){
        return null;
    }
}
