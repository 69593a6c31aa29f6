package gnu.trove.b;

/**
 * Function mapping float values to float values.
 */
public interface d_2 {

    /**
     * Applies the function to the given value.
     *
     * @param value the value
     * @return the result
     */
    float a(float value);
}
