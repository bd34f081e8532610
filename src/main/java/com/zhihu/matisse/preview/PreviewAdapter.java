/*
 * Pager adapter that creates one PreviewFragment per item on demand, keeping the caller's list by
 * reference rather than copying it. FragmentStatePagerAdapter saves and drops off-screen
 * fragments.
 */
package com.zhihu.matisse.preview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

public class PreviewAdapter extends FragmentStatePagerAdapter {

    private List<Item> mItems = new ArrayList<>();

    public PreviewAdapter(FragmentManager fm, List<Item> items) {
        super(fm);
        mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
        return PreviewFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }
}
