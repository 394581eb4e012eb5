/*
 * A square view that draws a list of bitmaps as overlapping circular avatars. Measuring shrinks
 * both sides to the smaller side, and onSizeChanged stores that side in width and height.
 * setBitmaps stores the list and asks for a redraw, and onDraw hands the canvas, the side and the
 * list to JoinBitmaps.drawAvatars.
 */
package com.lorbetix.conferencia.tools.AvatarGroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class CircularImageView extends View {

    protected int width;
    protected int height;

    protected ArrayList<Bitmap> bitmaps;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the view square: a measured 200x120 becomes 120x120.
        int smallestDimension = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(smallestDimension, smallestDimension);
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public final void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Both fields end up holding the smaller side, matching the square measure.
        width = height = Math.min(w, h);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until a size change has set a positive side.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Only the first entry is checked; a null entry later in the list is drawn by drawAvatars
        // as a blank circle.
        if (bitmaps == null || bitmaps.isEmpty() || bitmaps.get(0) == null) {
            return;
        }
        JoinBitmaps.drawAvatars(canvas, width, bitmaps, -0.15f);
    }
}
