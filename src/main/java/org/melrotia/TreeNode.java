package org.melrotia;

import java.io.File;

import org.apache.commons.io.monitor.FileEntry;

/**
 * The state of a file or directory in a {@link DirectoryTree}: its file, whether it exists,
 * is a directory, its length, last modified time and children (commons-io's {@link FileEntry}).
 */
public class TreeNode extends FileEntry {

    /** An empty array of nodes. */
    public static final TreeNode[] EMPTY = new TreeNode[0];

    /**
     * Only the file is set here; existence, length and times start at their defaults.
     */
    public TreeNode(File file) {
        super(file);
    }
}
