/*
 * Pages of the home pager: one per tab, in tab order.
 */
package com.app.oldui.home.division.vp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {
    private final List<Tab> tabs;

    public FragmentAdapter(FragmentManager fm, List<Tab> tabs) {
        // With this behaviour, only the page on screen is resumed, and the other pages stop at
        // STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Hands back the fragment stored in the tab at that position of the caller's list, which
        // is kept as passed, not copied.
        return tabs.get(position).fragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
