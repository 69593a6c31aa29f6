package gnu.trove.i;

/**
 * A set of short values.
 */
public interface g extends gnu.trove.i_2 {
}
