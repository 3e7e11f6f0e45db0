/*
 * A finger-drawing surface. Touch events build a smoothed Path that onDraw shows live over a
 * backing bitmap, and finishing a stroke paints that path into the bitmap through a Canvas bound
 * to it. onSizeChanged creates the bitmap, that Canvas and the blank reference bitmap, so it must
 * run before touch input, clear or isEmpty. Erase mode swaps the paint to a wider CLEAR transfer
 * mode and writes each move segment into the bitmap as it happens. isEmpty compares the bitmap
 * pixel by pixel with the blank reference.
 */
package com.welrotix.form.ui.fields;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.ImageUtils;

public class DrawingView extends View
{
    // Objects
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Paint bitmapPaint;
    private Path path;
    private Bitmap defaultBitmap;
    /**
     * All-transparent bitmap with the same size and config as bitmap, used only by isEmpty.
     */
    Bitmap blankBitmap;

    // Variables
    private float lastX;
    private float lastY;
    private int strokeWidth;
    private int strokeColor;
    private boolean eraseMode;

    // Default values
    {
        lastX = -1;
        lastY = -1;

        strokeWidth = 10;
        strokeColor = Color.BLACK;
        eraseMode = false;

        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    public DrawingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Adds a quadratic curve with the last point as control and the midpoint as end. Moves under 4
     * px on both axes are skipped without updating lastX/lastY. E.g. last (10,10), current
     * (20,12): dx 10 gives control (10,10), end (15,11), new last (20,12).
     */
    private void smoothLineTo(float currentX, float currentY)
    {
        float dx;
        float dy;

        dx = Math.abs(currentX - lastX);
        dy = Math.abs(currentY - lastY);

        if (dx >= 4 || dy >= 4)
        {
            path.quadTo(lastX, lastY, (currentX + lastX) / 2, (currentY + lastY) / 2);

            lastX = currentX;
            lastY = currentY;
        }
    }

    private void startStroke(float startX, float startY)
    {
        path.reset();
        path.moveTo(startX, startY);

        lastX = startX;
        lastY = startY;
    }

    private void finishStroke()
    {
        // The curve stops at a midpoint, so this line reaches the last accepted point before the
        // path is committed to the bitmap.
        path.lineTo(lastX, lastY);

        canvas.drawPath(path, paint);
        // Resetting stops onDraw from drawing the committed stroke a second time.
        path.reset();
    }

    public void clear()
    {
        // CLEAR makes every pixel transparent, including content copied from the default bitmap.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        invalidate();
    }

    public boolean isEmpty()
    {
        boolean isEmpty;

        // sameAs compares size, config and pixels, so a default bitmap with any visible pixel
        // counts as non-empty until cleared.
        if (bitmap.sameAs(blankBitmap))
        {
            isEmpty = true;
        }
        else
        {
            isEmpty = false;
        }

        return isEmpty;
    }

    public boolean isEraseMode()
    {
        return eraseMode;
    }

    /**
     * Returns the backing bitmap itself, so later drawing changes what callers hold.
     */
    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draw the bitmap
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        // Draw the stroke
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Bitmap bitmap;
        boolean dimensionsMatch;
        int bitmapWidth;
        int bitmapHeight;

        super.onSizeChanged(w, h, oldw, oldh);

        // Create bitmap with automatic background transparency
        if (defaultBitmap == null)
        {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        else
        {
            bitmapWidth = defaultBitmap.getWidth();
            bitmapHeight = defaultBitmap.getHeight();

            dimensionsMatch = (bitmapWidth == w && bitmapHeight == h);

            if (dimensionsMatch)
            {
                bitmap = defaultBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            else
            {
                // The blank reference takes this.bitmap's dimensions, so isEmpty compares equal
                // sizes even if scaling gives a size other than w by h.
                bitmap = ImageUtils.scaleBitmapToRatio(defaultBitmap, new int[]{ w, h}).copy(Bitmap.Config.ARGB_8888, true);
            }
        }

        this.bitmap = bitmap;

        // Empty reference bitmap used by isEmpty()
        blankBitmap = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), this.bitmap.getConfig());

        // Rebuilt on each size change, so earlier drawing is replaced by a fresh bitmap.
        canvas = new Canvas(this.bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x;
        float y;
        int action;

        x = event.getX();
        y = event.getY();

        action = event.getAction();

        // Actions other than these three return early without a redraw.
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                startStroke(x, y);
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                smoothLineTo(x, y);

                // Deal with erase mode
                if (eraseMode)
                {
                    path.lineTo(lastX, lastY);
                    canvas.drawPath(path, paint);
                    path.reset();

                    path.moveTo(x, y);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                finishStroke();
                break;
            }
            default:
            {
                return true;
            }
        }

        // Redraws so the in-progress path shows after each handled event.
        invalidate();

        return true;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap)
    {
        this.defaultBitmap = defaultBitmap;
    }

    /**
     * The transfer mode and alpha are reset first so leaving erase mode undoes its settings.
     * Erasing uses a fixed width of 50 and leaves strokeWidth stored for restoring later.
     */
    public void setEraseMode(boolean eraseMode)
    {
        this.eraseMode = eraseMode;

        paint.setXfermode(null);
        paint.setAlpha(0xFF);

        if (!eraseMode)
        {
            paint.setStrokeWidth(strokeWidth);

            invalidate();
        }
        else
        {
            paint.setStrokeWidth(50);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    /**
     * No redraw is requested; the color applies to strokes drawn later.
     */
    public void setStrokeColor(int strokeColor)
    {
        this.strokeColor = strokeColor;

        paint.setColor(strokeColor);

    }

    public void setStrokeWidth(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;

        paint.setStrokeWidth(strokeWidth);
    }
}
