package org.a.a.filecheck;

/**
 * The strings of this package are hidden in this source; this class does not decode them:
 * each method returns its argument unchanged.
 */
final class Literals {
    private Literals() {
    }

    /**
     * Null in gives null out; the same reference comes back, never a copy.
     */
    static String get(String text) {
        return text;
    }

    static String decode(String text) {
        return text;
    }
}
