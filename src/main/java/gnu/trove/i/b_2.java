package gnu.trove.i;

/**
 * A set of char values.
 */
public interface b_2 extends gnu.trove.b_2 {
}
