package gnu.trove.b;

/**
 * Function mapping objects to objects.
 */
public interface g<T, R> {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    R a(T value);
}
