package gnu.trove.i;

/**
 * A set of double values.
 */
public interface c_2 extends gnu.trove.e_2 {
}
