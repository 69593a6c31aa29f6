package gnu.trove.g;

/**
 * Procedure applied to pairs of char and char values, one pair at a time.
 */
public interface k {

    /**
     * Runs the procedure on the given pair.
     *
     * @param a the first value of the pair
     * @param b the second value of the pair
     * @return true to go on with the next pair, false to stop
     */
    boolean a(char a, char b);
}
