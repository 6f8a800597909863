package com.mivorio.dev137436.app249763;

import android.os.Environment;

/**
 * When the audio cache may be used. Cached files live in external storage, so both questions come
 * down to whether that storage is mounted and writable.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads may start only while the storage they are written to is available.
     */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
