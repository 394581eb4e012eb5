package com.lorbetix.conferencia.tools.RecyclerViewScrollable;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a ViewPager whose two pages are its own children in the layout.
 */
public class ViewPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return container.getChildAt(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The pages belong to the layout, so they stay in the pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
