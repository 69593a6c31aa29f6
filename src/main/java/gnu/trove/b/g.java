package gnu.trove.b;

/**
 * Function mapping objects to objects.
 */
public interface g<T, R> {
}
