package gnu.trove.g;

/**
 * Procedure applied to pairs of long and object values, one pair at a time.
 */
public interface Z<V> {
}
