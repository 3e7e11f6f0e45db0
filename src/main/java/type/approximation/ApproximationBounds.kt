/*
 * Immutable lower and upper bounds of one type, covariant in T.
 */
package type.approximation

data class ApproximationBounds<out T>(
        val lower: T,
        val upper: T
)
