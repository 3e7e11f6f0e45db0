package res;

/**
 * Theme attributes a view reads to wrap its context: the theme set on the view and the overlay
 * its default style names (Material's attributes).
 */
public final class Attr {
    public static final int themeOverlay = com.google.android.material.R.attr.theme;
    public static final int styleOverlay = com.google.android.material.R.attr.materialThemeOverlay;

    private Attr() {
    }
}
