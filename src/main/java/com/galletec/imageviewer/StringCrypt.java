package com.galletec.imageviewer;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringCrypt {

    /**
     * Returns s unchanged, null included; nothing is decoded here.
     */
    static String decode(String s) {
        return s;
    }
}
