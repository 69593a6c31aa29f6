/*
 * Holds one shared zero-length String array, so callers need not allocate their own.
 */
package org.base.common.text;

/**
 * Array constants.
 */
public class ArrayHelper {

    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
