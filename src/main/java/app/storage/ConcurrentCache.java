package app.storage;

/**
 * A Cache that may be read and filled from several threads at once.
 */
public interface ConcurrentCache<K, V> extends Cache<K, V> {
}
