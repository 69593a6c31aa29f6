package gnu.trove.b;

/**
 * Function mapping int values to int values.
 */
public interface e {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    int a(int value);
}
