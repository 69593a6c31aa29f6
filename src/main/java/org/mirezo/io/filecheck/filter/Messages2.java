package org.mirezo.io.filecheck.filter;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class Messages2 {

    /**
     * All three methods hand back the same reference, null included.
     */
    static String decode(String s) {
        return s;
    }

    static String getString(String s) {
        return s;
    }

    static String O(String s) {
        return s;
    }
}
