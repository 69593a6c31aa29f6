package com.galletec.nxt.utils;

/**
 * The strings of this package are hidden in the source; this class does not decode them.
 * Each method hands its argument back unchanged.
 */
class Jar$HumanTime$State {

    /**
     * Returns s unchanged, null included; nothing is decoded here.
     */
    static String decode(String s) {
        return s;
    }
}
