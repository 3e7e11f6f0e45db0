/*
 * Holds two fixed integer identifiers as static constants, with no behaviour.
 */
package app.res;

public final class ResourceIds {
    public static final int layoutId = 2130903402;
    public final static int resourceId = 0x7f0802e1;
}
