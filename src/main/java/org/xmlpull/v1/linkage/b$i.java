package org.xmlpull.v1.linkage;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class b$i {
    /**
     * Returns text unchanged, so a null argument gives back null.
     */
    public static String J(String text) {
        return text;
    }

    public static String P(String text) {
        return text;
    }
}
