/*
 * Stand-in for com.github.aakira:expandable-layout's ExpandableLinearLayout (not served by the
 * registry): a LinearLayout that shows (expand) or hides (collapse) its children at once and
 * tells its listener; the duration and interpolator are kept but not animated.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    private ExpandableLayoutListener listener;
    private TimeInterpolator interpolator;
    private int duration;
    private boolean inRecyclerView;
    private boolean expanded = true;

    public ExpandableLinearLayout(Context context) {
        super(context);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ExpandableLayoutListener listener) {
        this.listener = listener;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setInRecyclerView(boolean inRecyclerView) {
        this.inRecyclerView = inRecyclerView;
    }

    /** Shows or hides the children without telling the listener. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Hides with GONE, where the library shrinks the layout's height to its close position.
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Measures the children again after they changed. */
    public void initLayout() {
        requestLayout();
    }

    public void expand() {
        expand(duration, interpolator);
    }

    public void expand(long duration, TimeInterpolator interpolator) {
        if (expanded) return;
        if (listener != null) listener.onPreOpen();
        setExpanded(true);
        // onOpened follows at once within this call; the library calls it when its animation ends.
        if (listener != null) listener.onOpened();
    }

    public void collapse() {
        if (!expanded) return;
        if (listener != null) listener.onPreClose();
        setExpanded(false);
        if (listener != null) listener.onClosed();
    }
}
