package app.storage;

import app.functions.Computation;
import app.functions.Transformer;

import core.Unit;

public interface StorageManager {
	public abstract <T> T compute(Computation<? extends T> computation);
	public abstract <K, V> MemoizedFunction<K, V> createMemoizedFunction(Transformer<? super K, ? extends V> compute);
	/**
	 * Returns the ConcurrentCache type, while createCache returns the plain Cache interface.
	 */
	public abstract <K, V> ConcurrentCache<K, V> createConcurrentCache();
	public abstract <K, V> Cache<K, V> createCache();
	public abstract <K, V> ConditionalFunction<K, V> createConditionalFunction(Transformer<? super K, ? extends V> compute);
	
	/**
	 * The fallback receives a Boolean and the callback receives a T; this interface does not fix
	 * when either runs.
	 */
	public abstract <T> LazyValue<T> createLazyValueWithFallback(Computation<? extends T> computation, Transformer<? super Boolean, ? extends T> fallback, Transformer<? super T, Unit> callback);
	public abstract <T> LazyValue<T> createLazyValueWithDefault(Computation<? extends T> computation, T defaultValue);
	public abstract <T> LazyValue<T> createLazyValue(Computation<? extends T> computation);
	public abstract <T> ComputableValue<T> createComputableValue(Computation<? extends T> computation);
}
