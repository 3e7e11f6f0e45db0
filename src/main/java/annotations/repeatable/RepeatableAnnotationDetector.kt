/*
 * Checks whether a compiled Kotlin class carries the repeatable-container meta-annotation by
 * walking its class-level annotations with a visitor. It also exposes a fixed set of class ids for
 * common JVM annotations and the class id of the repeatable annotation.
 */
package annotations.repeatable

import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNames
import kotlin.reflect.jvm.internal.impl.load.java.JvmAbi
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId

object RepeatableAnnotationDetector {
    /**
     * Each name is wrapped as a top-level class id, and the LinkedHashSet keeps the listed order
     * and drops duplicates.
     */
    val annotationClassIds: Set<ClassId> = listOf(
            JvmAnnotationNames.METADATA_FQ_NAME,
            JvmAnnotationNames.JETBRAINS_NOT_NULL_ANNOTATION,
            JvmAnnotationNames.JETBRAINS_NULLABLE_ANNOTATION,
            JvmAnnotationNames.TARGET_ANNOTATION,
            JvmAnnotationNames.RETENTION_ANNOTATION,
            JvmAnnotationNames.DOCUMENTED_ANNOTATION
    ).mapTo(LinkedHashSet(), ClassId::topLevel)

    val repeatableAnnotationId: ClassId = ClassId.topLevel(JvmAnnotationNames.REPEATABLE_ANNOTATION)

    /**
     * Returns true if any class annotation is the repeatable-container meta-annotation. Arguments are never visited
     * because the visitor returns null.
     */
    fun containsRepeatableAnnotation(klass: KotlinJvmBinaryClass): Boolean {
        // Read only after loadClassAnnotations returns, so only annotations visited before that
        // point can set it.
        var contains = false

        klass.loadClassAnnotations(object : KotlinJvmBinaryClass.AnnotationVisitor {
            override fun visitEnd() {}

            override fun visitAnnotation(classId: ClassId, source: SourceElement): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
                when (classId) {
                    // A match sets the flag but does not end the walk, so any remaining
                    // annotations are still visited.
                    JvmAbi.INSTANCE.getREPEATABLE_ANNOTATION_CONTAINER_META_ANNOTATION() -> contains = true
                }
                return null
            }
        }, null)

        return contains
    }
}
