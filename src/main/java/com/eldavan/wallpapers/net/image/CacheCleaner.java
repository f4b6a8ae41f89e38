/*
 * Deletes each entry directly inside the folder and ignores whether each delete succeeded. A
 * missing or unreadable folder gives listFiles null, and then nothing is done.
 */
package com.eldavan.wallpapers.net.image;

import java.io.File;

/**
 * Empties a disk cache folder.
 */
public final class CacheCleaner {

    private final File directory;

    public CacheCleaner(File directory) {
        this.directory = directory;
    }

    public void clear() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
