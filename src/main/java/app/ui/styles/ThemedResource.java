package app.ui.styles;

import android.content.Context;

import com.google.android.material.resources.TextAppearance;

/**
 * A text appearance style read from its resource id.
 */
public class ThemedResource extends TextAppearance {
    public ThemedResource(Context context, int resId) {
        super(context, resId);
    }
}
