package com.mivorio.dev137436.app249763;

import android.os.Environment;

/**
 * The cache lives on external storage: cached files can be read while it is mounted, even read
 * only, and downloaded or deleted only while it is mounted writable.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
