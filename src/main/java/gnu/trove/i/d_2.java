package gnu.trove.i;

/**
 * A set of float values.
 */
public interface d_2 extends gnu.trove.f_2 {
}
