package app.storage;

import app.functions.Computation;

/**
 * Maps a key to a value produced by a Computation when requested.
 */
public interface Cache<K, V> {
  public abstract V getOrCompute(K key, Computation<? extends V> computation);
}
