/*
 * Base interface for elements that expose one Kotlin type.
 */
package types;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface TypedElement {
    KotlinType getType();
}
