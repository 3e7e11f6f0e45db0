/*
 * Holds one drawable resource id, assigned in a static block when the class loads.
 */
package app.res.ids;

public final class DrawableIds {
	public static final int iconResId;
	static {
		iconResId = 2131231459;
	}
}
