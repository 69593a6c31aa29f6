package org.a.a.c.h.escape;

/** Options of {@link NumericEntityUnescaper}: whether the trailing semicolon may be left out. */
public enum Listener {
    /**
     * The two constants decide whether the closing semicolon is mandatory.
     */
    SEMICOLON_REQUIRED,
    SEMICOLON_OPTIONAL
}
