package org.zalvilix.bootstrap;

/**
 * The strings of this package are hidden in this source; this class does not decode them:
 * each method returns its argument unchanged.
 */
final class Text {
    private Text() {
    }

    /**
     * Returns text unchanged, so a null argument gives back null.
     */
    static String decryptString(String text) {
        return text;
    }

    static String resolve(String text) {
        return text;
    }
}
