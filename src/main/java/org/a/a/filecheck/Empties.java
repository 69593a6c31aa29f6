package org.a.a.filecheck;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Shared empty arrays.
 */
public final class Empties {

    /** An empty array of files. */
    public static final File[] FILES = FileUtils.EMPTY_FILE_ARRAY;

    /**
     * No instances: the class only holds the shared constant.
     */
    private Empties() {
    }
}
