/*
 * Serves pages straight from the list it was given. getItem and getCount read that same list each
 * time, so every position the pager asks for must be in range of it.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Shows the given fragments as pages, in list order. */
public class CallLogPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public CallLogPagerAdapter(FragmentManager manager, ArrayList<Fragment> fragments) {
        super(manager);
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
