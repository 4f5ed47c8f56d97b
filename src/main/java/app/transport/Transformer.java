package app.transport;

/**
 * @param <T> the type of the input to the function
 * @param <U> the type of the result of the function
 */
public interface Transformer<T, U> {

    /**
     * Maps an input of type T to a result of type U.
     */
    U apply(T t);
}
