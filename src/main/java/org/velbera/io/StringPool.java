package org.velbera.io;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringPool {

    /**
     * Null in gives null out; the same reference comes back, never a copy.
     */
    static String lookup(String s) {
        return s;
    }
}
