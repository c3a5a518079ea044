/*
 * Plain holder for a label's id, name, cover link and channel_id, plus a counted list wrapper.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class Label {
    public String id;
    public String name;
    public String cover_url;
    public String channel_id;
    public static class Collection {
        public Integer count;
        public ArrayList<Label> labels;
    }
}
