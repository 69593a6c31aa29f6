package org.alvotec.stream;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class z$b {

    /**
     * Null in gives null out; the same reference comes back, never a copy.
     */
    static String P(String s) {
        return s;
    }
}
