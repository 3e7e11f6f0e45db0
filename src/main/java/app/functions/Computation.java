package app.functions;

/**
 * A value computed on demand.
 */
public interface Computation<T> {
    T invoke();
}
