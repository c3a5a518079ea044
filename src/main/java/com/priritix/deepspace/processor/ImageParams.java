/*
 * Builds display-size variants of an image URL by appending an imageView2 query with the width and
 * height each screen needs. Every method returns null for a null URL and otherwise appends a fixed
 * suffix; the result never depends on what the URL already contains.
 */
package com.priritix.deepspace.processor;

public class ImageParams {

    public static String RadioStripeCover(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/600/h/400",url);
    }

    public static String ExploreCover(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/600/h/600/interlace/1",url);
    }

    public static String TrackBigCover(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/450/h/450/interlace/1",url);
    }

    public static String TrackSmallCover(String url){
        // Example: "a.jpg" becomes "a.jpg?&imageView2/1/w/60/h/60/interlace/1"; only the sizes and
        // the interlace flag differ between the methods.
        return  url == null ?  null : String.format("%s?&imageView2/1/w/60/h/60/interlace/1",url);
    }

    public static String UserAvatar(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/100/h/100/interlace/1",url);
    }

    public static String ProfileBackground(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/400/h/200/interlace/1",url);
    }

    public static String ShareRadioSize(String url){
        return  url == null ?  null : String.format("%s?&imageView2/1/w/300/h/300",url);
    }
}
