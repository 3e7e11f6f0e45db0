/*
 * Typed element that also exposes a Kotlin class descriptor.
 */
package types;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

public interface DescriptorElement extends TypedElement {
    ClassDescriptor getClassDescriptor();
}
