/*
 * Marker type for a Function1 from P to R, adding no methods;
 * StorageManager.createMemoizedFunction returns it.
 */
package app.storage;

import kotlin.jvm.functions.Function1;

public interface MemoizedFunction<P, R> extends Function1<P, R> {
}
