package app.visibility;

import kotlin.reflect.jvm.internal.impl.descriptors.d1_2;
import kotlin.reflect.jvm.internal.impl.descriptors.e1_2;

/**
 * The '{@code protected_static}' visibility, displayed as protected.
 */
public final class ProtectedStaticVisibility extends e1_2 {
    /**
     * Single shared instance, and the private constructor prevents creating others.
     */
    public static final ProtectedStaticVisibility INSTANCE = new ProtectedStaticVisibility();

    private ProtectedStaticVisibility() {
        super("protected_static", true);
    }

    @Override
    public String b() {
        // Display text shows plain protected and keeps the real visibility inside a comment.
        return "protected/*protected static*/";
    }

    @Override
    public e1_2 d() {
        return d1_2.g_2.c;
    }
}
