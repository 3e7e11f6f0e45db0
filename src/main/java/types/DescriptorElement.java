package types;

import kotlin.reflect.jvm.internal.impl.descriptors.d_2;

/**
 * Adds a class descriptor alongside the type inherited from TypedElement.
 */
public interface DescriptorElement extends TypedElement {
    d_2 getClassDescriptor();
}
