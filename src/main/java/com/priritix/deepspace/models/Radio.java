/*
 * A radio with its counts, owner and flags, plus wrappers that match list replies of different
 * shapes. PresentCollection carries paging numbers, Collection and OfflineCollection carry a
 * primitive total, and DiffOfflineRadios carries a single radio_ids string.
 */
package com.priritix.deepspace.models;

import com.google.gson.JsonElement;

import java.util.ArrayList;

public class Radio {

    public String id;
    public String name;
    public String description;
    public String cover_url;
    public String created_at;
    public Integer likes_count;
    public Integer forks_count;
    public Integer sharings_count;
    /**
     * Radio has no nested User, so this is models.User.
     */
    public User user;
    public Boolean is_liked;
    public Integer can_remix;
    public Integer favorite;
    public String remix_desc;
    public String cover;
    /**
     * ext is kept as a raw Gson JsonElement, so it accepts any JSON shape, and readers must
     * inspect it by hand.
     */
    public JsonElement ext;
    public String radio_offline_id;

    public static class WrapRadio {
        public Radio radio;
    }

    public static class OfflineCollection {
        public int total;
        public ArrayList<Radio> radio_offlines;
    }

    public static class PresentCollection {
        public Integer total_count;
        public Integer current_page;
        public Integer per_page;
        public ArrayList<Radio> radios;
    }

    public static class Collection {
        public int total;
        public ArrayList<Radio> radios;
    }

    public static class DiffOfflineRadios {
        public String radio_ids;
    }
}
