package gnu.trove.j.a;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class b$f {

    /**
     * Returns the very same String instance it receives.
     */
    static String A(String s) {
        return s;
    }
}
