package gnu.trove.g;

/**
 * Procedure applied to pairs of byte and char values, one pair at a time.
 */
public interface b_2 {
}
