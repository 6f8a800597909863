/*
 * Runs on the IntentService worker thread, one request at a time. It resolves the requested name
 * in the app's private files directory, parses the file with AudioCacheMap.readFrom and hands the
 * result to AudioCacheService.putCacheMap. It then sends one local broadcast whose action tells
 * how the load went. The merge flag is not used here; it is only echoed back, so the receiver
 * decides what to do with the loaded map.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap, registers it under that name
 * and answers with LOADED, FILE_NOT_FOUND or ERROR, each carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app249763.extra.MERGE_AND_DELETE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // A null or empty name gets no file at all and is reported as FILE_NOT_FOUND, the same as
        // a file that does not exist.
        File file = cacheName != null && cacheName.length() > 0 ? getFileStreamPath(cacheName) : null;
        if (file == null || !file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            // This preset stays when opening, reading, parsing or closing throws IOException.
            // LOADED is set only after the map is registered and the stream is closed.
            action = BROADCAST_ERROR;
            try {
                InputStream in = new FileInputStream(file);
                try {
                    AudioCacheService.putCacheMap(cacheName, AudioCacheMap.readFrom(in));
                } finally {
                    // Closing in finally releases the file even when readFrom throws.
                    in.close();
                }
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even when it is null, so receivers can match the answer to their
        // request.
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheName);
        // The flag defaults to false when the request did not set it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
