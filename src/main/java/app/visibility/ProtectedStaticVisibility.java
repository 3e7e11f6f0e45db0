/*
 * Defines one shared Kotlin reflection visibility named protected_static, displayed as protected
 * with a marker comment, that normalises to plain protected.
 */
package app.visibility;

import kotlin.reflect.jvm.internal.impl.descriptors.Visibilities;
import kotlin.reflect.jvm.internal.impl.descriptors.Visibility;

/**
 * The '{@code protected_static}' visibility, displayed as protected.
 */
public final class ProtectedStaticVisibility extends Visibility {
    public static final ProtectedStaticVisibility INSTANCE = new ProtectedStaticVisibility();

    private ProtectedStaticVisibility() {
        super("protected_static", true);
    }

    @Override
    public String getInternalDisplayName() {
        return "protected/*protected static*/";
    }

    @Override
    public Visibility normalize() {
        // Normalising drops the static distinction, so normalised comparisons treat it as ordinary
        // protected.
        return Visibilities.Protected.INSTANCE;
    }
}
