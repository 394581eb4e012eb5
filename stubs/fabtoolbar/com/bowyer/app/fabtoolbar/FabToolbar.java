// Stands in for FabToolbar (com.bowyer.app.fabtoolbar): a bar of buttons that a FloatingActionButton expands into.
package com.bowyer.app.fabtoolbar;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FabToolbar extends FrameLayout {
    private FloatingActionButton fab;
    private boolean expanded;

    public FabToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts contracted: the fab shows, the bar does not.
        setVisibility(INVISIBLE);
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    /** Shows the bar in place of the fab. */
    public void expandFab() {
        expanded = true;
        setVisibility(VISIBLE);
        fab.hide();
    }

    /** Puts the fab back in place of the bar. */
    public void contractFab() {
        if (expanded) {
            expanded = false;
            setVisibility(INVISIBLE);
            fab.show();
        }
    }

    public boolean isFabExpanded() {
        return expanded;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }
}
