package app.storage;

public final class NoOpLock implements kotlin.reflect.jvm.internal.impl.storage.a_2 {
	/**
	 * Shared singleton; the private constructor keeps it the only instance.
	 */
	public static final NoOpLock instance = new NoOpLock();
	private NoOpLock() {}

	@Override
	public void a() {
		// do nothing
	}

	@Override
	public void b() {
		// do nothing
	}
}
