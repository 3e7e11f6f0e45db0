/*
 * Scrolls a single line of text horizontally in an endless loop by moving the view's scroll
 * position with a linear Scroller. startScroll begins a pass from scrollOffset. computeScroll sees
 * when that Scroller has finished and calls restartScroll, which sets the offset to minus the view
 * width so the text enters from the right edge, then starts the next pass. scrollReady is false
 * while a pass runs, so startScroll ignores calls until the pass ends. The view stays invisible
 * until the first pass starts.
 */
package com.welrotix.form.ui.fields;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.reflect.Field;

/**
 * Single-line TextView that scrolls its text horizontally in an endless loop.
 */
public class ScrollTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Scroller scroller;
    private int rndDuration = 10000;
    /**
     * Starting scroll X of the next pass: 0 for the first pass, then minus the view width for
     * every restart.
     */
    private int scrollOffset = 0;
    private boolean scrollReady = true;

    public ScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(View.INVISIBLE);
    }


    /**
     * Length of a full pass is the measured text width plus the view width, e.g. 300 px of text in
     * a 200 px view gives 500.
     */
    private int getScrollDistance() {
        TextPaint p = getPaint();
        Rect rect = new Rect();

        String strTxt = getText().toString();
        p.getTextBounds(strTxt, 0, strTxt.length(), rect);

        return rect.width() + (getWidth());
    }

    /**
     * Writes speed into the mPixelsPerSecond field of the object held in the view's mMarquee
     * field, found by reflection; nothing changes if that object is null, and any exception is
     * printed and swallowed.
     */
    public static void setMarqueeSpeed(final TextView textView, final float speed) {
        if (textView != null) {
            try {
                Field field = null;
                if (textView instanceof AppCompatTextView) {
                    field = textView.getClass().getSuperclass().getDeclaredField("mMarquee");
                } else {
                    field = textView.getClass().getDeclaredField("mMarquee");
                }

                if (field != null) {
                    field.setAccessible(true);
                    Object object = field.get(textView);
                    if (object != null) {
                        field = object.getClass().getDeclaredField("mPixelsPerSecond");
                        field.setAccessible(true);
                        field.setFloat(object, speed);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller == null) return;

        if (scroller.isFinished() && !scrollReady) {
            restartScroll();
        }
    }

    /**
     * Start Scroll
     */
    public void startScroll() {

        if (!scrollReady) return;

        setHorizontallyScrolling(true);

        scroller = new Scroller(this.getContext(), new LinearInterpolator());
        this.setScroller(scroller);

        int scrollingLen = getScrollDistance();
        // The first pass moves only by the text width: 300 of 500 px in the example above, taking
        // 6000 ms at the default 10000. Later passes start at -200 and move the full 500 px in
        // 10000 ms, so the speed stays the same.
        final int dx = (scrollingLen - (getWidth() + scrollOffset));

        int duration = new Double(rndDuration * dx * 1.0 / scrollingLen).intValue();
        this.setVisibility(View.VISIBLE);
        scroller.startScroll(scrollOffset, 0, dx, 0, duration);
        invalidate();
        scrollReady = false;
    }

    public int getRndDuration() {
        return rndDuration;
    }

    public void restartScroll() {
        scrollOffset = (getWidth()) * (-1);
        scrollReady = true;
        startScroll();
    }

    public void setRndDuration(int rndDuration) {
        this.rndDuration = rndDuration;
    }
}
