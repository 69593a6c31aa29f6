package org.melrotia;

import java.io.File;

/**
 * Told by a {@link DirectoryTree} when a check starts and stops, and of each file or
 * directory created, changed or deleted in it.
 */
public interface TreeListener {

    /**
     * Called when a check of the tree begins; onStop is called when it ends, with the same tree.
     */
    void onStart(DirectoryTree tree);

    void onDirectoryCreated(File directory);

    void onDirectoryChanged(File directory);

    void onDirectoryDeleted(File directory);

    void onFileCreated(File file);

    void onFileChanged(File file);

    void onFileDeleted(File file);

    void onStop(DirectoryTree tree);
}
