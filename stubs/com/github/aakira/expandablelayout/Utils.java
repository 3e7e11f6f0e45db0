/*
 * Stand-in for com.github.aakira:expandable-layout's Utils (not served by the registry): the
 * interpolators the form asks for by number.
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int FAST_OUT_SLOW_IN_INTERPOLATOR = 7;
    public static final int LINEAR_INTERPOLATOR = 8;

    public static TimeInterpolator createInterpolator(int type) {
        // Type 7 gets AccelerateDecelerateInterpolator here, not the library's
        // FastOutSlowInInterpolator.
        return type == LINEAR_INTERPOLATOR ? new LinearInterpolator() : new AccelerateDecelerateInterpolator();
    }
}
