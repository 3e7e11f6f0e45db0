/*
 * Lock whose lock and unlock do nothing, so it provides no mutual exclusion. The private
 * constructor keeps the static instance as the only one.
 */
package app.storage;

public final class NoOpLock implements kotlin.reflect.jvm.internal.impl.storage.SimpleLock {
	public static final NoOpLock instance = new NoOpLock();
	private NoOpLock() {}

	@Override
	public void lock() {
		// do nothing
	}

	@Override
	public void unlock() {
		// do nothing
	}
}
