package app.storage;

import app.functions.Computation;

public interface LazyValue<T> extends Computation<T> {
	/**
	 * Adds a state query on top of the plain Computation contract.
	 */
	public abstract boolean isComputed();
}
