package gnu.trove.g;

/**
 * Procedure applied to pairs of object and object values, one pair at a time.
 */
public interface ai<K, V> {

    /**
     * Runs the procedure on the given pair.
     *
     * @param a the first value of the pair
     * @param b the second value of the pair
     * @return true to go on with the next pair, false to stop
     */
    boolean a(K a, V b);
}
