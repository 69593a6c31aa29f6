package org.xmlpull.v1.a.a;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class b$c {
    /**
     * The argument comes back as it is, null included.
     */
    public static String g(String text) {
        return text;
    }
}
