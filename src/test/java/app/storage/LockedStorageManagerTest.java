/*
 * Checks the lazily computed holders made by LockedStorageManager: memoized functions, lazy
 * values, caches and conditional functions. Each test records calls of the computation, through
 * the shared AtomicInteger or a list. This shows that a value is computed once per key and then
 * reused, and that a post-compute callback sees the result only once.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import core.Unit;

public class LockedStorageManagerTest {
    private final StorageManager storage = new LockedStorageManager("test");
    /**
     * JUnit builds a new instance for each test method, so the count starts at 0 in every test.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    public void memoizedFunctionComputesOncePerKey() {
        MemoizedFunction<String, Integer> length = storage.createMemoizedFunction(s -> {
            calls.incrementAndGet();
            return s.length();
        });

        assertEquals(3, (int) length.invoke("abc"));
        assertEquals(3, (int) length.invoke("abc"));
        // The second call with the same key reused the stored result.
        assertEquals(1, calls.get());
        // A new key runs the function again, bringing the count to 2.
        assertEquals(2, (int) length.invoke("de"));
        assertEquals(2, calls.get());
    }

    @Test
    public void lazyValuesCachesAndConditionalFunctionsComputeOnFirstUse() {
        // The counter is part of the value, so a second computation would produce v2.
        LazyValue<String> value = storage.createLazyValue(() -> "v" + calls.incrementAndGet());
        assertFalse(value.isComputed());
        assertEquals("v1", value.invoke());
        assertEquals("v1", value.invoke());
        assertTrue(value.isComputed());

        Cache<String, String> cache = storage.createCache();
        assertEquals("first", cache.getOrCompute("k", () -> "first"));
        // The second supplier is ignored because k already has a value.
        assertEquals("first", cache.getOrCompute("k", () -> "second"));

        ConditionalFunction<Integer, Integer> twice = storage.createConditionalFunction(i -> 2 * i);
        // accepts is false before the first invoke for 4 and true after it.
        assertFalse(twice.accepts(4));
        assertEquals(8, (int) twice.invoke(4));
        assertTrue(twice.accepts(4));
    }

    @Test
    public void postComputeCallbackSeesTheValueOnce() {
        List<String> seen = new ArrayList<>();
        // The middle lambda is the fallback for a recursive call, unused here. The last one is the
        // post-compute callback, which returns Unit as its type requires.
        LazyValue<String> value = storage.createLazyValueWithFallback(() -> "done", recursive -> "fallback", v -> {
            seen.add(v);
            return Unit.INSTANCE;
        });
        value.invoke();
        value.invoke();
        // One entry after two invokes means the callback ran only on the computing call.
        assertEquals(List.of("done"), seen);
    }
}
