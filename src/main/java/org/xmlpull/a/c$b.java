package org.xmlpull.a;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class c$b {
    /**
     * Both methods hand back the same reference, null included.
     */
    public static String f(String text) {
        return text;
    }

    public static String w(String text) {
        return text;
    }
}
