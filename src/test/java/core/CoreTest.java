/*
 * Tests Version ordering, equality and its CURRENT value, and that addSuppressedIfDifferent
 * records only throwables other than the receiver.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kotlin.KotlinVersion;

public class CoreTest {
    @Test
    public void versionsOrderByComponentAndCurrentIsTheRuntimes() {
        // Components compare as numbers: minor 9 is below 10, so 1.9.22 sorts first.
        assertTrue(new Version(1, 9, 22).compareTo(new Version(1, 10)) < 0);
        // A missing patch counts as zero.
        assertEquals(new Version(2, 0, 0), new Version(2, 0));
        assertEquals(KotlinVersion.CURRENT.toString(), Version.CURRENT.toString());
        assertThrows(IllegalArgumentException.class, () -> new Version(256, 0));
    }

    @Test
    public void suppressedExceptionsSkipTheThrowableItself() {
        Exception error = new Exception("error");
        Exception other = new Exception("other");
        // Suppressing an exception in itself is skipped; Throwable.addSuppressed would throw
        // IllegalArgumentException for it.
        ThrowableUtilsKt.addSuppressedIfDifferent(error, error);
        ThrowableUtilsKt.addSuppressedIfDifferent(error, other);
        assertArrayEquals(new Throwable[]{other}, error.getSuppressed());
    }
}
