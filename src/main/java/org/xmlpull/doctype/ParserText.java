package org.xmlpull.doctype;

// The strings of this package are hidden in the code; this class does not decode them.
// Each method hands back the text it is given, unchanged.
public class ParserText {
    /**
     * A null argument comes back as null.
     */
    public static String get(String text) {
        return text;
    }
}
