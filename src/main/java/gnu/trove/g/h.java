package gnu.trove.g;

/**
 * Procedure applied to byte values, one at a time.
 */
public interface h {

    /**
     * Runs the procedure on the given value.
     *
     * @param value the value
     * @return true to go on with the next value, false to stop
     */
    boolean a(byte value);
}
