package gnu.trove.g;

/**
 * Procedure applied to float values, one at a time.
 */
public interface I {

    /**
     * Runs the procedure on the given value.
     *
     * @param value the value
     * @return true to go on with the next value, false to stop
     */
    boolean a(float value);
}
