package com.lorbetix.conferencia.tools.RecyclerViewScrollable;

/**
 * The profile's pager: page 0 shows the user, page 1 edits it.
 */
public class ViewPagerAdapterEdit extends ViewPagerAdapter {
}
