/*
 * Marker type for a Function0 that yields T, adding no methods;
 * StorageManager.createComputableValue returns it.
 */
package app.storage;

import kotlin.jvm.functions.Function0;

public interface ComputableValue<T> extends Function0<T> {
}
