/*
 * Typed element that also exposes an upper Kotlin type.
 */
package types;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface TypeBoundElement extends TypedElement {
    KotlinType getUpperType();
}
