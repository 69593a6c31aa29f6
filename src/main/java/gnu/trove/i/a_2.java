package gnu.trove.i;

/**
 * A set of byte values.
 */
public interface a_2 extends gnu.trove.a_2 {
}
