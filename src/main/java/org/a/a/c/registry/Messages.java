package org.a.a.c.registry;

/**
 * The strings of this package are hidden in this source; this class does not decode them:
 * each method returns its argument unchanged.
 */
final class Messages {
    private Messages() {
    }

    /**
     * Returns text unchanged, null included, so get and text behave identically.
     */
    static String get(String text) {
        return text;
    }

    static String text(String text) {
        return text;
    }
}
