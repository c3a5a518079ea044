/*
 * Track entry of the offline list, with short field names kept as the reply spells them.
 * Collection wraps the list of tracks.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class OfflineTrack {

    public String an;
    public String n;
    public String hex;
    public String tid;
    public String atn;
    public String abid;
    public String aid;
    public String pic;
    public Boolean like;
    public String url;
    public String act;
    public String duration;
    public Boolean similar;
    public String coverurl;
    public String abhex;
    public String viponly;
    public String specname;
    /**
     * This User is the nested OfflineTrack.User, with only an and aid, not models.User, because
     * the inner class shadows the package class inside this file.
     */
    public ArrayList<User> user;

    public static class User {
        public String an;
        public String aid;
    }

    public static class Collection {
        public ArrayList<OfflineTrack> tracks;
    }
}
