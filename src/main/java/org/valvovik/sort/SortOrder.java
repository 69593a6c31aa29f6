package org.valvovik.sort;

import java.io.File;
import java.util.Comparator;

/**
 * The orders of file names a directory listing is sorted in.
 */
public final class SortOrder {

    /** By name, with the case sensitivity of the file system. */
    public static final Comparator<File> DEFAULT = FileNameComparator.SYSTEM_COMPARATOR;

    /** By name, ignoring case. */
    public static final Comparator<File> CASE_INSENSITIVE = FileNameComparator.CASE_INSENSITIVE_COMPARATOR;

    /** By name, case-sensitive. */
    public static final Comparator<File> CASE_SENSITIVE = FileNameComparator.NAME_COMPARATOR;

    /**
     * Constants only; DEFAULT follows the running file system, so its order can differ between
     * platforms.
     */
    private SortOrder() {
    }
}
