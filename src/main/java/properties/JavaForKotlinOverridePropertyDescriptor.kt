/*
 * Describes a property backed by a Java getter and an optional setter that overrides a Kotlin
 * property. Modality, visibility and source element come from the getter. The name comes from the
 * overridden property, and the property is mutable exactly when a setter is given. It carries an
 * empty annotation list and is marked as a DECLARATION kind.
 */
package properties

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationsImpl
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor

    class JavaForKotlinOverridePropertyDescriptor(
        ownerDescriptor: ClassDescriptor,
        private val getterMethod: SimpleFunctionDescriptor,
        private val setterMethod: SimpleFunctionDescriptor?,
        private val overriddenProperty: PropertyDescriptor

    ) : JavaPropertyDescriptor(
        ownerDescriptor,
        AnnotationsImpl(emptyList()),
        getterMethod.modality,
        getterMethod.visibility,
        setterMethod != null,
        overriddenProperty.name,
        getterMethod.source,
        null,
        CallableMemberDescriptor.Kind.DECLARATION,
        false,
        null
    )
