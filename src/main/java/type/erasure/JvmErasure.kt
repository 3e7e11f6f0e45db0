/*
 * Computes the JVM class that a Kotlin reflection type or classifier erases to. typeErasure takes
 * the type's classifier and passes it to classifierErasure. classifierErasure returns a class as
 * it is, and for a type parameter it picks one of the upper bounds and calls typeErasure on that
 * bound. Bounds that are themselves type parameters are followed in the same way until a class is
 * reached.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package type.erasure

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

/**
 * Maps a classifier to its erased class. A class maps to itself and a type parameter maps to the
 * erasure of one of its upper bounds. Any other classifier throws.
 */
fun KClassifier.classifierErasure(): KClass<*> {
    when (this) {
        !is KClass<*> -> {
            when (this) {
                !is KTypeParameter -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: " + this)
                else -> {
                    val upperBounds = this.upperBounds
                    // Prefers the first bound that is a class, not an interface or an annotation class
                    var candidate = upperBounds.firstOrNull {
                        // Each bound is cast to KTypeImpl to reach its descriptor. A bound that is
                        // another type parameter has no class descriptor, so it is never picked
                        // here and is only reached through the fallback below.
                        val classDescriptor = (it as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor
                        classDescriptor != null && classDescriptor.kind != ClassKind.INTERFACE && classDescriptor.kind != ClassKind.ANNOTATION_CLASS
                    }
                    // With no class bound, the first bound of any kind is used. A parameter with
                    // no bounds at all erases to Any.
                    if (candidate == null) candidate = upperBounds.firstOrNull()
                    // For example, with bounds Comparable<T> and Number the class bound Number
                    // wins, and with Comparable<T> alone the interface is taken, giving
                    // Comparable.
                    return candidate?.typeErasure() ?: Any::class
                }
            }
        }
        else -> return this
    }
}

/**
 * Throws when the type has no classifier. Type-parameter bounds are erased recursively through
 * classifierErasure.
 */
fun KType.typeErasure(): KClass<*> {
    when (classifier) {
        null -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: " + this)
        else -> return (classifier as KClassifier).classifierErasure()
    }
}
