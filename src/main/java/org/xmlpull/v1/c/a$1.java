package org.xmlpull.v1.c;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class a$1 {
    /**
     * Returns text unchanged, so a null argument gives back null.
     */
    public static String F(String text) {
        return text;
    }

    public static String G(String text) {
        return text;
    }
}
