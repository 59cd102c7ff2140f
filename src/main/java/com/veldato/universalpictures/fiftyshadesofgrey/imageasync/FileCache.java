package com.veldato.universalpictures.fiftyshadesofgrey.imageasync;

import android.content.Context;

import java.io.File;

/**
 * Files in a named directory of the app's cache dir, one per id.
 */
public class FileCache {

    private final File mCacheDir;

    public FileCache(Context context, String dirName) {
        mCacheDir = new File(context.getCacheDir(), dirName);
    }

    /**
     * The file for the id, which need not exist; its directory is created if missing.
     */
    public File getFileById(String id) {
        mCacheDir.mkdirs();
        return new File(mCacheDir, id);
    }
}
