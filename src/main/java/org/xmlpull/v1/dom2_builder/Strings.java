package org.xmlpull.v1.dom2_builder;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class Strings {
    /**
     * Returns text unchanged, so a null argument gives back null.
     */
    public static String text(String text) {
        return text;
    }

    public static String S(String text) {
        return text;
    }

    public static String i(String text) {
        return text;
    }
}
