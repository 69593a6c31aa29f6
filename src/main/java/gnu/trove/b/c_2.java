package gnu.trove.b;

/**
 * Function mapping double values to double values.
 */
public interface c_2 {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    double a(double value);
}
