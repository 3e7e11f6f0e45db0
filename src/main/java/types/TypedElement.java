package types;

import kotlin.reflect.jvm.internal.impl.types.b0_2;

/**
 * Implemented by elements that expose a single type through getType.
 */
public interface TypedElement {
    b0_2 getType();
}
