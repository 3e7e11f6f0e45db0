package properties

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.e_2
import kotlin.reflect.jvm.internal.impl.descriptors.d_2
import kotlin.reflect.jvm.internal.impl.descriptors.n0_2
import kotlin.reflect.jvm.internal.impl.descriptors.r0_2

    /**
     * The boolean passed up is true only when setterMethod is non-null. The name comes from
     * overriddenProperty, and the kind is always DECLARATION.
     */
    class FormCellView(
        ownerDescriptor: d_2,
        private val getterMethod: r0_2,
        private val setterMethod: r0_2?,
        private val overriddenProperty: n0_2

    ) : DatePickerFragment(
        ownerDescriptor,
        e_2.o.b(),
        getterMethod.o(),
        getterMethod.f(),
        setterMethod != null,
        overriddenProperty.name,
        getterMethod.j(),
        null,
        CallableMemberDescriptor.Kind.DECLARATION,
        false,
        null
    )
