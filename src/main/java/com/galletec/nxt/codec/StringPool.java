package com.galletec.nxt.codec;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class StringPool {

    /**
     * Returns s unchanged, null included; nothing is decoded here.
     */
    static String get(String s) {
        return s;
    }
}
