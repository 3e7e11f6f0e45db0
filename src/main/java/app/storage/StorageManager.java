/*
 * Factory contract for computed values and caches. It runs one-off computations and wraps
 * Function0 and Function1 computations as lazy values, memoized or conditional functions and
 * caches. The lazy-value variants differ in what they take besides the computation: a default
 * value, or a fallback that receives a Boolean together with a callback that receives the computed
 * value. Implementations decide the caching and locking behaviour.
 */
package app.storage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import core.Unit;

public interface StorageManager {
	public abstract <T> T compute(Function0<? extends T> computation);
	public abstract <K, V> MemoizedFunction<K, V> createMemoizedFunction(Function1<? super K, ? extends V> compute);
	public abstract <K, V> ConcurrentCache<K, V> createConcurrentCache();
	public abstract <K, V> Cache<K, V> createCache();
	public abstract <K, V> ConditionalFunction<K, V> createConditionalFunction(Function1<? super K, ? extends V> compute);
	
	public abstract <T> LazyValue<T> createLazyValueWithFallback(Function0<? extends T> computation, Function1<? super Boolean, ? extends T> fallback, Function1<? super T, Unit> callback);
	public abstract <T> LazyValue<T> createLazyValueWithDefault(Function0<? extends T> computation, T defaultValue);
	public abstract <T> LazyValue<T> createLazyValue(Function0<? extends T> computation);
	public abstract <T> ComputableValue<T> createComputableValue(Function0<? extends T> computation);
}
