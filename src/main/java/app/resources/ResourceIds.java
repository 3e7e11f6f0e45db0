/*
 * Holds one int constant set in a static initializer, so it is not a compile-time constant and
 * callers read the field at run time.
 */
package app.resources;

public final class ResourceIds {
	public static final int resourceId;
	static {
		resourceId = 2131231460;
	}
}
