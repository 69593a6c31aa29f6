package gnu.trove.c.a;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class g$N {

    /**
     * The same reference comes back, and null comes back as null.
     */
    static String e(String s) {
        return s;
    }
}
