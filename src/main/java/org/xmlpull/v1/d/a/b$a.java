package org.xmlpull.v1.d.a;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class b$a {
    /**
     * Returns text unchanged, so a null argument gives back null.
     */
    public static String l(String text) {
        return text;
    }

    public static String y(String text) {
        return text;
    }
}
