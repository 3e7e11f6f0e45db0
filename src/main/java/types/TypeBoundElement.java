package types;

import kotlin.reflect.jvm.internal.impl.types.b0_2;

/**
 * Adds an upper type alongside the type inherited from TypedElement.
 */
public interface TypeBoundElement extends TypedElement {
    b0_2 getUpperType();
}
