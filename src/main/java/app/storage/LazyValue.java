package app.storage;

import kotlin.jvm.functions.Function0;

public interface LazyValue<T> extends Function0<T> {
	/**
	 * Adds a state query on top of the plain Function0 contract.
	 */
	public abstract boolean isComputed();
}
