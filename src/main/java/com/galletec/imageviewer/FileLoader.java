package com.galletec.imageviewer;

import com.galletec.nxt.cache.ValueStore;

import java.io.File;
import java.io.IOException;

/**
 * The shutdown hook's task: saves the settings into the file that the start loaded them from.
 */
class FileLoader implements Runnable {
    private final File file;

    FileLoader(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        // An IOException is ignored so the hook still ends normally; the settings then stay
        // unsaved.
        try {
            ValueStore.save(file);
        } catch (IOException e) {

        }
    }
}
