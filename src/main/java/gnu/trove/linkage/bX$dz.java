package gnu.trove.linkage;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class bX$dz {

    /**
     * Returns the very same String instance it receives.
     */
    static String y(String s) {
        return s;
    }
}
