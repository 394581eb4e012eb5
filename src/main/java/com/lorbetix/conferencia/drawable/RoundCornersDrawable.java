/*
 * Draws a bitmap inside a rounded rectangle inset by the padding, with a darkening oval vignette
 * laid over it. onBoundsChange sizes the rectangle and rebuilds the paint's shader from the bitmap
 * shader and a new radial gradient, so draw needs bounds to have been set first.
 */
package com.lorbetix.conferencia.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundCornersDrawable extends Drawable {

    private Paint         paint;
    private BitmapShader  shader;
    private int   padding;
    private float cornerRadius;

    private RectF bounds;

    public RoundCornersDrawable(Bitmap bitmap, float cornerRadius, int padding) {
        this.cornerRadius = cornerRadius;
        this.padding = padding;
        // CLAMP repeats the bitmap's edge pixels past its size; with no matrix the bitmap is drawn
        // at its own pixel size from the canvas origin, not scaled to the bounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Only width and height are used, so the rectangle starts at the origin whatever
        // bounds.left and bounds.top are.
        this.bounds.set(padding, padding, bounds.width() - padding, bounds.height() - padding);

        // The gradient stays clear out to 70% of its radius, then darkens to half-opaque black.
        // Its centre y is divided by 0.7 and the 0.7 y-scale below multiplies it back, so on
        // 200x200 bounds it sits at (100, 100) as an oval with radii 130 across and 91 down.
        Shader radial = new RadialGradient(this.bounds.centerX(), this.bounds.centerY() * 1 / 0.7f,
                this.bounds.centerX() * 1.3f, new int[]{0x00000000, 0x00000000, 0x7F000000},
                new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
        Matrix shaderMatrix = new Matrix();
        shaderMatrix.setScale(1, 0.7f);
        radial.setLocalMatrix(shaderMatrix);

        // SRC_OVER paints the gradient, the second shader, over the bitmap, the first.
        Shader composedShader = new ComposeShader(shader, radial, PorterDuff.Mode.SRC_OVER);
        paint.setShader(composedShader);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
