/*
 * Serves pages to a FragmentPagerAdapter from a raw list kept by reference; each element must be a
 * Fragment, as getItem casts it, and the page count is the list's size.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class InitPagerAdapter extends FragmentPagerAdapter {

    private final List fragments;

    public InitPagerAdapter(FragmentManager fragmentManager, List fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int pos) {
        return (Fragment) fragments.get(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
