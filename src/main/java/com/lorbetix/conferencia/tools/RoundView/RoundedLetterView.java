package com.lorbetix.conferencia.tools.RoundView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorbetix.conferencia.R;

/**
 * A filled circle with a short text centred in it, used for initials. Measured without limits it
 * takes 48dp, so it can be drawn off screen into a bitmap.
 */
public class RoundedLetterView extends View {

    private static final int defaultSizeDp = 48;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String titleText = "";
    /**
     * 0 draws the text at 40% of the circle's diameter.
     */
    private float titleSize;

    public RoundedLetterView(Context context) {
        this(context, null);
    }

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(context.getResources().getColor(R.color.color_darkblue));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
        invalidate();
    }

    /**
     * Colours the circle; the corners stay transparent.
     */
    @Override
    public void setBackgroundColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(defaultSizeDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float diameter = Math.min(getWidth(), getHeight());
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, diameter / 2f, circlePaint);
        textPaint.setTextSize(titleSize > 0 ? titleSize : diameter * 0.4f);
        canvas.drawText(titleText, centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
