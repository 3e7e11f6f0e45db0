package res;

import com.welrotix.form.R;

/**
 * The theme attributes that theme.ThemeOverlayHelper reads from a view's attributes.
 */
public final class Attr {
    public static final int themeOverlay = R.attr.theme;
    public static final int styleOverlay = R.attr.materialThemeOverlay;
}
