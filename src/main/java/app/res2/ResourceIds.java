package app.res2;

/**
 * Holds a single resource id as a compile-time int constant.
 */
public final class ResourceIds {
    public final static int resourceId = 0x7f0802e1;
}
