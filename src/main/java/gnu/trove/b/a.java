package gnu.trove.b;

/**
 * Function mapping byte values to byte values.
 */
public interface a {
}
