package gnu.trove.b;

/**
 * Function mapping char values to char values.
 */
public interface b_2 {
}
