/*
 * Wraps a view's context in the theme overlay named by materialThemeOverlay, which is resolved
 * from the view's attributes, default style attribute and default style. If the view also sets
 * android:theme or the app theme attribute, that theme is layered over the overlay so its values
 * win.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayHelper {
    /**
     * Android framework attribute ids sort below app ids, which keeps this array in the ascending
     * order obtainStyledAttributes expects. Index 0 is android:theme and index 1 is the app theme.
     */
    private static final int[] themeAttrs = new int[]{
            android.R.attr.theme, R.attr.theme
    };
    private static final int[] styleAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int getThemeResource(Context context, AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeResId = t.getResourceId(0, 0);
        int overlayThemeResId = t.getResourceId(1, 0);
        t.recycle();
        // android:theme takes precedence; the app theme is used only when android:theme is unset,
        // and 0 means neither is set.
        return themeResId == 0 ? overlayThemeResId : themeResId;
    }

    private static int getDefaultStyleResource(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray t = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int defaultStyleResId = t.getResourceId(0, 0);
        t.recycle();
        return defaultStyleResId;
    }

    public static Context wrapWithTheme(Context baseContext, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int defaultStyleResId = getDefaultStyleResource(baseContext, attrs, defStyleAttr, defStyleRes);

        boolean isAlreadyWrapped = false;
        if (baseContext instanceof ContextThemeWrapper) {
            ContextThemeWrapper baseThemeWrapper = (ContextThemeWrapper) baseContext;
            // If baseContext is already a ContextThemeWrapper with the same theme as the resolved style, it is
            // returned unchanged instead of being wrapped again.
            if (baseThemeWrapper.getThemeResId() == defaultStyleResId) {
                isAlreadyWrapped = true;
            }
        }

        // An id of 0 means no overlay was declared, so no wrapper is created.
        if (defaultStyleResId == 0 || isAlreadyWrapped) return baseContext;

        Context themedContext = new ContextThemeWrapper(baseContext, defaultStyleResId);
        int themeResId = getThemeResource(baseContext, attrs);

        if (themeResId != 0) {
            themedContext.getTheme().applyStyle(themeResId, true);
        }

        return themedContext;
    }
}
