package app.storage;

import app.functions.Transformer;

/**
 * Adds no members; it only types what createMemoizedFunction returns.
 */
public interface MemoizedFunction<P, R> extends Transformer<P, R> {
}
