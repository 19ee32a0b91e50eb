package com.cyrotro.picplaypost.ui;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only, leaving plain files out of any listing that uses it.
 */
class MediaPickerActivityDirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        // Returns true only for directories.
        return file.isDirectory();
    }

}
