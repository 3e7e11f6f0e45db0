/*
 * Draws one horizontal stroke across the vertical middle of the view. Its color and width can be
 * changed at runtime with round joins and caps.
 */
package com.welrotix.form.ui.fields;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawingInfoView extends View
{
    // Objects
    private Paint paint;

    // Variables
    private int viewWidth;
    private int lineY;

    // Default values
    private int strokeWidth = 10;
    private int strokeColor = Color.BLACK;

    public DrawingInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);

        // Placeholders until onSizeChanged supplies the real width and height. Layout normally
        // sets them before the first draw.
        viewWidth = -1;
        lineY = -1;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw the stroke
        canvas.drawLine(0, lineY, viewWidth, lineY, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        // The line sits at half the height, e.g. a 40 px tall view draws at y 20. The width is the
        // full view width.
        lineY = h / 2;
    }

    public void setStrokeColor(int strokeColor)
    {
        this.strokeColor = strokeColor;
        paint.setColor(strokeColor);

        // Requests a redraw so onDraw repaints the line with the new paint color.
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);

        invalidate();
    }
}
