package com.lorbetix.conferencia.tools.ViewPagerAdapterHoopla;

import com.lorbetix.conferencia.tools.RecyclerViewScrollable.ViewPagerAdapter;

/**
 * The group row's pager: page 0 shows the group, page 1 its call actions.
 */
public class ViewPagerAdapterImpl extends ViewPagerAdapter {
}
