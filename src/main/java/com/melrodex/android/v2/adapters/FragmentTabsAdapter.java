/*
 * Backs a fragment pager with two index-aligned lists, fragments and titles, which addFragment,
 * insertFragment and removeFragment change together before calling notifyDataSetChanged.
 * getItemPosition returns POSITION_NONE for a fragment no longer listed, so its page is dropped.
 * Only the current fragment is resumed.
 */
package com.melrodex.android.v2.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter {
    /**
     * Public, but any change made through it must keep titles at the same indexes.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabsAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    public void removeFragment(Fragment fragment){
        int index = fragments.indexOf(fragment);
        if(index >=0){
            fragments.remove(index);
            titles.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Both branches put the new fragment first; an empty list simply takes it as its only item.
     */
    public void insertFragment(Fragment fragment, String title){
        if(fragments.isEmpty()){
            fragments.add(fragment);
            titles.add(title);
        }else{
            fragments.add(0, fragment);
            titles.add(0, title);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf((Fragment) object);
        if (index < 0) {
            return POSITION_NONE;
        } else {
            return index;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Keying pages by the fragment instance's identity hash lets a fragment that moved, for
     * example after insertFragment, keep its page.
     */
    @Override
    public long getItemId(int position) {
        // give an ID different from position when position has been changed
        return System.identityHashCode(fragments.get(position));
    }
}
