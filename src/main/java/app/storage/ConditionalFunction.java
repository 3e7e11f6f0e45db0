package app.storage;

import kotlin.jvm.functions.Function1;

public interface ConditionalFunction<P, R> extends Function1<P, R> {
	/**
	 * Adds a boolean test on a parameter to the Function1 contract.
	 */
	public abstract boolean accepts(P param);
}
