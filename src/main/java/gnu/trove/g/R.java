package gnu.trove.g;

/**
 * Procedure applied to int values, one at a time.
 */
public interface R {

    /**
     * Runs the procedure on the given value.
     *
     * @param value the value
     * @return true to go on with the next value, false to stop
     */
    boolean a(int value);
}
