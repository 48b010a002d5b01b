/*
 * Backs a ViewPager with fragments and titles that are added in pairs through addFragment.
 * getItem, getCount and getPageTitle read the two parallel lists by the same index, so fragment n
 * is shown under title n.
 */
package com.melrodex.android.v2.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * Public, so callers can reach the added fragments. Adding to it directly, instead of through
     * addFragment, leaves titles shorter and makes getPageTitle fail for the extra pages.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {

        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter may return a fragment the FragmentManager already holds instead of
        // calling getItem, so the fragment is read back from super.
        Fragment f = (Fragment)super.instantiateItem(container, position);
        switch (position) {
            case 0:
                f.getTag();

                break;
            case 1:
                f.getTag();

                break;
        }
        return f;
    }

    @Override
    public Fragment getItem(int position) {

        return fragments.get(position);
    }

    /**
     * Fragments must be added before the adapter is set on the pager, or be followed by
     * notifyDataSetChanged, for the new pages to appear.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
