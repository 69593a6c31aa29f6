package gnu.trove.e.b;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class q$h {

    /**
     * Returns its argument unchanged, so messages built from it read exactly as written.
     */
    static String D(String s) {
        return s;
    }
}
