/*
 * Lets the swipe-to-refresh gesture start only when the child with id activity_list is already
 * scrolled to its top.
 */
package com.welrotix.form.ui.fields;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Custom class for override swipe refresh scroll
 */
public class ScrollableSwipeRefreshLayout extends SwipeRefreshLayout {
    public ScrollableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while the list can still scroll toward its top, and then
        // the layout leaves the drag to the list.
        return findViewById(com.welrotix.form.R.id.activity_list).canScrollVertically(-1);
    }
}
