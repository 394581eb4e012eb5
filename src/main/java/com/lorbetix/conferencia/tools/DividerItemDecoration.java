package com.lorbetix.conferencia.tools;

import android.content.Context;

/**
 * Draws the theme's list divider (android.R.attr.listDivider) between the rows of a list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
