package gnu.trove.b;

/**
 * Function mapping long values to long values.
 */
public interface f {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    long a(long value);
}
