package gnu.trove.set.hash;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringCipher {

    static String decryptString(String s) {
        // Callers therefore get exactly the literal they pass in.
        return s;
    }
}
