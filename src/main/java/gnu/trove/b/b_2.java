package gnu.trove.b;

/**
 * Function mapping char values to char values.
 */
public interface b_2 {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    char a(char value);
}
