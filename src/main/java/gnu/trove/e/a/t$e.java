package gnu.trove.e.a;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class t$e {

    /**
     * Returns its argument unchanged, so messages built from it read exactly as written.
     */
    static String g(String s) {
        return s;
    }
}
