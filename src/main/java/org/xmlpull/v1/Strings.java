package org.xmlpull.v1;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class Strings {
    /**
     * A null argument comes back as null; no method here inspects or changes its argument.
     */
    public static String text(String text) {
        return text;
    }

    public static String value(String text) {
        return text;
    }

    public static String c(String text) {
        return text;
    }

    public static String F(String text) {
        return text;
    }
}
