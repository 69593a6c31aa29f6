package gnu.trove.e;

/**
 * A list of int values.
 */
public interface e extends gnu.trove.g_2 {
}
