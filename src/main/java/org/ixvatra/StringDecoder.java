package org.ixvatra;

/**
 * The strings of this package are hidden in the code; this class does not decode them.
 * Its method returns its argument unchanged.
 */
final class StringDecoder {

    private StringDecoder() {
    }

    /**
     * Null in gives null out; the same reference comes back, never a copy.
     */
    static String decode(final String text) {
        return text;
    }
}
