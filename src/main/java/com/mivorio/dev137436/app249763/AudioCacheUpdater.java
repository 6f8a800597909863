/*
 * Marks one URL as downloaded in a named cache map and writes the whole map back to its private
 * file. The map comes from the first available source: the one registered with AudioCacheService,
 * then the one parsed from the file, then a new empty map. The entry is given its path, its
 * downloaded flag and the DOWNLOADED state, in that order. The map is then written and a local
 * broadcast reports SAVED or ERROR with the request's extras.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a download finished for another cache file than AudioCacheService's
 * current one: the map registered under AUDIO_CACHE_FILENAME, or else the one in that file, gets
 * KEY marked downloaded at PATH and is written back. SAVED or ERROR carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app249763.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app249763.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev137436.app249763.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev137436.app249763.extra.PATH";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification is shown before the action is checked, so it also appears for a request
        // that is then dropped.
        AudioCacheSaver.showNotification(this, R.id.audio_cache_update_notification);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Any other action returns without a broadcast.
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromUrl = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // A null or empty cache name, or a missing KEY or PATH, skips the update and is answered
        // with ERROR. Empty KEY or PATH strings still pass.
        if (cacheName != null && cacheName.length() > 0 && fromUrl != null && path != null) {
            try {
                // A registered map is updated in place. Its cacheStatusListener then hears the
                // changes, and memory and file stay in agreement. A map parsed from the file has
                // no listeners.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
                File file = getFileStreamPath(cacheName);
                if (cacheMap == null && file.exists()) {
                    InputStream in = new FileInputStream(file);
                    try {
                        cacheMap = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } else if (cacheMap == null) {
                    // With neither a registered map nor a file, the new map holds only this entry
                    // and creates the file when written.
                    cacheMap = new AudioCacheMap(null);
                }
                // Each setter creates the entry if it is missing. setDownloaded reports the
                // entry's earlier state to the listener, and setState then reports DOWNLOADED.
                cacheMap.setPath(fromUrl, path);
                cacheMap.setDownloaded(fromUrl, true);
                cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
                // The file is overwritten with every entry of the map, not only the changed one.
                OutputStream out = openFileOutput(cacheName, MODE_PRIVATE);
                try {
                    cacheMap.writeTo(out);
                } finally {
                    out.close();
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers the cache name, KEY and PATH that were
        // handled.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
