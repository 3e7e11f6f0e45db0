package app.res;

public final class ResourceIds {
    /**
     * Literal id. It does not follow regenerated resource ids.
     */
    public static final int layoutId = 2130903402;
}
