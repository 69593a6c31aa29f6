package gnu.trove.i;

/**
 * A set of int values.
 */
public interface e extends gnu.trove.g_2 {
}
