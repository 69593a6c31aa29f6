package org.ralrazo.format;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class FormatStrings {

    /**
     * Both methods hand back the same reference, null included.
     */
    static String text(String s) {
        return s;
    }

    static String decode(String s) {
        return s;
    }
}
