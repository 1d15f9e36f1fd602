/*
 * Adapts a caller-supplied list of fragments to a ViewPager, one page per entry in list order; the
 * list is held by reference, so its size at each getCount call sets the page count.
 */
package com.downloader.smule.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages SongList's tab fragments in list order; the tab strip holds the titles.
 */
public class SongListPager extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragments;

    public SongListPager(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
