package gnu.trove.b;

/**
 * Function mapping short values to short values.
 */
public interface h {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    short a(short value);
}
