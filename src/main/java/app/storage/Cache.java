package app.storage;

import kotlin.jvm.functions.Function0;

/**
 * Maps a key to a value produced by a Function0 when requested.
 */
public interface Cache<K, V> {
  public abstract V getOrCompute(K key, Function0<? extends V> computation);
}
