package org.xmlpull.v1.a;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class h$f {
    /**
     * Gives back its argument untouched; null returns null.
     */
    public static String Z(String text) {
        return text;
    }

    public static String Q(String text) {
        return text;
    }
}
