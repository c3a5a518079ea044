/*
 * Tag with short string fields named as the reply spells them; Search wraps the searchtags list.
 */
package com.priritix.deepspace.models;

import java.util.ArrayList;

public class Tag {

    public String id;
    public String n;
    public String t;
    public String pn;
    public String hex;
    public String my;
    public String mc;
    public String surl;

    public static class Search {
         public ArrayList<Tag> searchtags;
    }
}
