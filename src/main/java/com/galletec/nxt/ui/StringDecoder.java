package com.galletec.nxt.ui;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringDecoder {

    /**
     * Returns s unchanged, null included; nothing is decoded here.
     */
    static String decode(String s) {
        return s;
    }
}
