package gnu.trove.i;

/**
 * A set of long values.
 */
public interface f extends gnu.trove.h_2 {
}
