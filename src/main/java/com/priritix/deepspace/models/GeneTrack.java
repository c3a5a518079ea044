/*
 * A test track with a color string and an audio URL, read from Collection's tracks list; id is a
 * primitive int, so it is 0 when missing.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class GeneTrack {

    public int id;
    public String tid;
    public String color;
    public String url;

    public static class Collection {
        public ArrayList<GeneTrack> tracks;
    }
}
