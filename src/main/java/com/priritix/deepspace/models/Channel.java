/*
 * Plain holder for a channel's id, name, cover link and explore flag, plus a counted list wrapper.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class Channel {
    public String id;
    public String name;
    public String cover_url;

    /**
     * Boxed Integer rather than int, so it can hold null when no value was set.
     */
    public Integer can_explore;
    public static class Collection {
        public Integer count;
        public ArrayList<Channel> channels;
    }
}
