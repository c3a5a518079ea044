/*
 * Id, name and cover of an item; Collection holds channels and labels lists of it plus a count,
 * and a list the reply omits stays null.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class Explore {

    public String id;
    public String name;
    public String cover_url;

    public static class Collection {
        public ArrayList<Explore> channels;
        public ArrayList<Explore> labels;
        public Integer count;
    }
}
