package app.storage;

import app.functions.Computation;

/**
 * Adds no members; it only types what createComputableValue returns.
 */
public interface ComputableValue<T> extends Computation<T> {
}
