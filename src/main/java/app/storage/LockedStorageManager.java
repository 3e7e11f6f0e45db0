/*
 * Implements the app's StorageManager on top of kotlin-reflect's LockBasedStorageManager by
 * adapting types in both directions. Each factory creates a library object from the single storage
 * that the constructor made and wraps it in the app's interface, passing Kotlin function objects
 * through method references. The wrappers add no caching of their own, and every factory call
 * makes a fresh memo, cache or lazy value.
 */
package app.storage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import core.Unit;

import kotlin.reflect.jvm.internal.impl.storage.CacheWithNotNullValues;
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager;
import kotlin.reflect.jvm.internal.impl.storage.MemoizedFunctionToNullable;
import kotlin.reflect.jvm.internal.impl.storage.NotNullLazyValue;

/**
 * The StorageManager: every value and function result is computed once, under one lock shared by
 * all of them (kotlin-reflect's LockBasedStorageManager does the work).
 */
public final class LockedStorageManager implements StorageManager {
    private final LockBasedStorageManager storage;

    public LockedStorageManager(String name) {
        this.storage = new LockBasedStorageManager(name);
    }

    @Override
    public <T> T compute(Function0<? extends T> computation) {
        // computation::invoke adapts Function0 to the library's function type; every factory below
        // adapts its functions the same way.
        return storage.compute(computation::invoke);
    }

    @Override
    public <K, V> MemoizedFunction<K, V> createMemoizedFunction(Function1<? super K, ? extends V> compute) {
        // Backed by the library's nullable-value memo, the same kind that
        // createConditionalFunction uses; the returned lambda only forwards invoke.
        MemoizedFunctionToNullable<K, V> function = storage.createMemoizedFunctionWithNullableValues(compute::invoke);
        return function::invoke;
    }

    @Override
    public <K, V> ConcurrentCache<K, V> createConcurrentCache() {
        // Unlike the memoized functions, this uses the library's not-null cache. The lambda
        // implements the interface's single method by passing the key and the computation to
        // computeIfAbsent.
        CacheWithNotNullValues<K, V> cache = storage.createCacheWithNotNullValues();
        return (key, computation) -> cache.computeIfAbsent(key, computation::invoke);
    }

    @Override
    public <K, V> Cache<K, V> createCache() {
        // Every plain Cache is the same locked concurrent kind, so createCache and
        // createConcurrentCache behave alike.
        return createConcurrentCache();
    }

    /**
     * accepts is true once the value for the parameter has been computed.
     */
    @Override
    public <K, V> ConditionalFunction<K, V> createConditionalFunction(Function1<? super K, ? extends V> compute) {
        MemoizedFunctionToNullable<K, V> function = storage.createMemoizedFunctionWithNullableValues(compute::invoke);
        return new ConditionalFunction<K, V>() {
            @Override
            public V invoke(K param) {
                return function.invoke(param);
            }

            @Override
            public boolean accepts(K param) {
                return function.isComputed(param);
            }
        };
    }

    /**
     * The fallback gives the value when the computation recurses into itself (with true on the
     * first such call); the callback runs once with the computed value.
     */
    @Override
    public <T> LazyValue<T> createLazyValueWithFallback(Function0<? extends T> computation,
            Function1<? super Boolean, ? extends T> fallback, Function1<? super T, Unit> callback) {
        // The library wants a function returning kotlin.Unit while callback returns core.Unit, so
        // this adapter runs callback, drops its result and returns kotlin.Unit.INSTANCE.
        return lazy(storage.createLazyValueWithPostCompute(computation::invoke, fallback::invoke, value -> {
            callback.invoke(value);
            return kotlin.Unit.INSTANCE;
        }));
    }

    /**
     * The default is the value while the computation recurses into itself.
     */
    @Override
    public <T> LazyValue<T> createLazyValueWithDefault(Function0<? extends T> computation, T defaultValue) {
        return lazy(storage.createRecursionTolerantLazyValue(computation::invoke, defaultValue));
    }

    @Override
    public <T> LazyValue<T> createLazyValue(Function0<? extends T> computation) {
        return lazy(storage.createLazyValue(computation::invoke));
    }

    @Override
    public <T> ComputableValue<T> createComputableValue(Function0<? extends T> computation) {
        // Backed by the library's nullable lazy value rather than the NotNullLazyValue that the
        // lazy() helper wraps; only invoke is exposed.
        return storage.createNullableLazyValue(computation::invoke)::invoke;
    }

    /**
     * Bridges a library NotNullLazyValue to LazyValue by forwarding invoke and isComputed, keeping
     * no state of its own.
     */
    private static <T> LazyValue<T> lazy(NotNullLazyValue<T> value) {
        return new LazyValue<T>() {
            @Override
            public T invoke() {
                return value.invoke();
            }

            @Override
            public boolean isComputed() {
                return value.isComputed();
            }
        };
    }
}
