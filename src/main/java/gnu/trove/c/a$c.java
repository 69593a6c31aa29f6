package gnu.trove.c;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class a$c {

    /**
     * Returns its argument unchanged, so a null stays null.
     */
    static String d(String s) {
        return s;
    }
}
