package gnu.trove.f.linkage;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class ab$n {

    /**
     * Returns the same reference it was given, including null.
     */
    static String R(String s) {
        return s;
    }
}
