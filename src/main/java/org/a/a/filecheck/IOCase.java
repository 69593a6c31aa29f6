package org.a.a.filecheck;

/**
 * The case sensitivity of file name comparisons: the file filters, the name comparators
 * and the directory tree take one of these.
 */
public enum IOCase {

    /** Case-sensitive comparison. */
    SENSITIVE,

    /** Case-insensitive comparison. */
    INSENSITIVE,

    /** The case sensitivity of the file system the program runs on. */
    SYSTEM;

    /** The case sensitivity used where none is given: case-sensitive. */
    public static final IOCase DEFAULT = SENSITIVE;
}
