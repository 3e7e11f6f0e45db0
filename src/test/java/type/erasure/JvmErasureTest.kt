/*
 * Checks classifierErasure: a type parameter gives the class of its bound, or Any when it has
 * none, and a class gives itself.
 */
package type.erasure

import org.junit.Assert.assertEquals
import org.junit.Test

class JvmErasureTest {
    @Suppress("unused")
    private class Bounds<N : Number, C : Comparable<C>, A>

    @Test
    fun typeParametersEraseToTheirClassBoundFirst() {
        val (n, c, a) = Bounds::class.typeParameters
        assertEquals(Number::class, n.classifierErasure())
        assertEquals(Comparable::class, c.classifierErasure())
        assertEquals(Any::class, a.classifierErasure())
        assertEquals(String::class, String::class.classifierErasure())
    }
}
