/*
 * Extends SwipeRefreshLayout and classifies each gesture from its down position and first moves,
 * keeping mostly horizontal gestures away from the refresh logic.
 */
package com.lorbetix.conferencia.tools;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh that leaves horizontal drags to the rows' ViewPagers: a gesture whose first
 * movement past the touch slop is mostly horizontal is never intercepted.
 */
public class SwypeRefreshLayoutHack extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX;
    private float startY;
    /**
     * Set once a gesture counts as horizontal and kept until the next down event, so later
     * vertical moves in that gesture are not intercepted either.
     */
    private boolean horizontalDrag;

    public SwypeRefreshLayoutHack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - startX);
                // With a touch slop of 16 px, a move of dx 20 and dy 5 makes the gesture
                // horizontal; dx 10 is still within the slop and goes to the parent logic.
                if (horizontalDrag || (dx > touchSlop && dx > Math.abs(event.getY() - startY))) {
                    horizontalDrag = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
