/*
 * Draws a bar whose top dividerHeight pixels fade from fillColor at the strip's bottom edge to
 * gradientColor at its top edge, with a solid fillColor area below. Both rectangles and the
 * gradient shader are rebuilt in onBoundsChange, so draw paints empty rectangles until bounds have
 * been set.
 */
package com.symetia.products.telstraone.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GradientBarDrawable extends Drawable {

    private final String TAG = this.getClass().getSimpleName();


    private int width;
    private int height;

    private int startColor;
    private int endColor;

    private Rect fillRect;
    private Rect gradientRect;

    private Paint fillPaint;
    private Paint gradientPaint;

    private int dividerHeight;

    private ColorFilter colorFilter;

    public GradientBarDrawable(int dividerHeight, int fillColor, int gradientColor) {

        this.dividerHeight = dividerHeight;

        this.startColor = fillColor;
        this.endColor = gradientColor;

        this.fillPaint = new Paint();
        this.fillPaint.setColor(this.startColor);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.gradientPaint = new Paint();

        this.fillRect = new Rect();
        this.gradientRect = new Rect();
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawRect(this.fillRect, this.fillPaint);
        canvas.drawRect(this.gradientRect, this.gradientPaint);
    }

    @Override
    public final void setAlpha(int i) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
    }

    @Override
    public final int getOpacity() {
        return 100;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {

        this.width = bounds.width();
        this.height = bounds.height();

        // Rectangles start at (0, 0) of the canvas, not at the bounds' left and top; bounds 100 by
        // 40 with dividerHeight 6 give a gradient strip from 0 to 6 and fill from 6 to 40.
        this.fillRect.set(0, this.dividerHeight, this.width, this.height);
        this.gradientRect.set(0, 0, this.width, this.dividerHeight);

        // The gradient runs bottom to top, and CLAMP holds the end colors beyond the strip.
        LinearGradient gradient = new LinearGradient(
                0,
                this.gradientRect.bottom,
                0,
                this.gradientRect.top,
                this.startColor,
                this.endColor,
                Shader.TileMode.CLAMP);
        this.gradientPaint.setShader(gradient);

    }
}
