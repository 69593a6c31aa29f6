package gnu.trove.map.hash;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringTable {

    static String decode(String s) {
        // Callers therefore append exactly the literal they pass in.
        return s;
    }
}
