package gnu.trove.b;

/**
 * Function mapping byte values to byte values.
 */
public interface a {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    byte a(byte value);
}
