package app.storage;

import app.functions.Transformer;

public interface ConditionalFunction<P, R> extends Transformer<P, R> {
	/**
	 * Adds a boolean test on a parameter to the Transformer contract.
	 */
	public abstract boolean accepts(P param);
}
