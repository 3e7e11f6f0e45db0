/*
 * ViewPager whose touch handling is gated by pagingEnabled, so swiping between pages can be
 * switched off at runtime.
 */
package com.welrotix.form.ui.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swipe paging can be turned off
 */
public class SectionViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public SectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the super calls are skipped and false is returned, so the pager neither
        // intercepts nor handles touches and they stay with its children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
