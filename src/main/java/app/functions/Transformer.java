package app.functions;

/**
 * A function from a parameter to a result.
 */
public interface Transformer<P, R> {
    R invoke(P param);
}
