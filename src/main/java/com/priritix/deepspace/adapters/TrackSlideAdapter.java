/*
 * Feeds the player's ViewPager from a list of track page fragments that the caller also holds.
 * addItem, removeItem and clearAll change that list and notify the pager. Because getItemPosition
 * answers POSITION_NONE, the pager then rebuilds every page from the list.
 */
package com.priritix.deepspace.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.priritix.deepspace.TrackPageFragment;

import java.util.ArrayList;

/**
 * Pages of the player pager: index 0 is the current track, index 1 the upcoming one.
 * The list is the caller's own list, kept by reference, so pages the caller adds to it before
 * creating the adapter are shown too.
 */
public class TrackSlideAdapter extends FragmentStatePagerAdapter {

    /**
     * Shared with the caller, so a change made to it directly shows only after the next
     * notifyDataSetChanged.
     */
    private ArrayList<TrackPageFragment> mFragments;

    public TrackSlideAdapter(FragmentManager fm, ArrayList<TrackPageFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    public void addItem(TrackPageFragment fragment) {
        mFragments.add(fragment);
        notifyDataSetChanged();
    }

    /**
     * The pager drops its pages on notifyDataSetChanged (getItemPosition is POSITION_NONE) and
     * builds them again from the list, so the removed page disappears and the rest move up.
     */
    public void removeItem(ViewPager pager, int position) {
        // An index outside the list throws IndexOutOfBoundsException from ArrayList.remove before
        // the pager is notified.
        mFragments.remove(position);
        notifyDataSetChanged();
    }

    public void clearAll(ViewPager pager) {
        mFragments.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public TrackPageFragment getItem(int position) {
        // Returns the stored fragment instance itself rather than building a new page.
        return mFragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // 列表变化后所有页面都重建
        return POSITION_NONE;
    }
}
