/*
 * Playable track; like starts false rather than null, and Collection's favorite is a primitive
 * that defaults to false.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class Track {

    public String tid;
    public String n;
    public String url;
    public String pic;
    public String atn;
    public Integer duration;
    public Boolean like = false;

    public static class Collection {
        public ArrayList<Track> tracks;
        public boolean favorite;
    }
}
