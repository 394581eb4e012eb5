/*
 * Draws a filled circle centred in its bounds, with an optional ring around it. onBoundsChange
 * works out the centre and radius, and draw paints the border circle and then the smaller fill
 * circle on top, so draw relies on bounds having been set.
 */
package com.lorbetix.conferencia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
    private boolean           hasBorder;
    private int   borderWidth;

    int                   centerX;
    int                   centerY;
    int                   radius;

    private Paint fillPaint;
    private Paint borderPaint;

    public CircleDrawable(int fillColor, int borderColor, int borderWidth) {
        this.borderWidth = borderWidth;
        // A border width of zero or less turns the border off, and draw then skips the border
        // circle.
        hasBorder = borderWidth > 0;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The centre is that of the bounds, so bounds.left and bounds.top move the circle.
        centerX = bounds.centerX();
        centerY = bounds.centerY();
        // The radius is half of the shorter side, so on 100x60 bounds it is 30 and the circle fits.
        if (bounds.width() <= bounds.height()) {
            radius = bounds.width() / 2;
        } else {
            radius = bounds.height() / 2;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // With radius 30 and border width 4, the border circle covers radius 30 and the fill
        // covers radius 26 on top of it, leaving a 4-pixel ring; with width 0 the fill gets the
        // full radius.
        if (hasBorder) {
            canvas.drawCircle(centerX, centerY, radius, borderPaint);
        }
        canvas.drawCircle(centerX, centerY, radius - borderWidth, fillPaint);
    }

    /**
     * Alpha and the colour filter reach the fill paint only, so the border ring keeps its own
     * colour and alpha.
     */
    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        fillPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
