/*
 * Persists the in-memory cache map registered under a name, fetched with
 * AudioCacheService.getCacheMap. It writes the map to the same-named private file, which
 * AudioCacheLoader can read back. Each request first puts the service in the foreground with the
 * shared notification, then writes, then broadcasts the result locally. showNotification is also
 * called by AudioCacheUpdater, which passes its own notification id.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the private file of that name and answers
 * with SAVED or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.extra.FILENAME";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * AudioCacheSaver and AudioCacheUpdater are started as foreground services, so each shows
     * this quiet notification on AudioCacheService's channel while it works.
     */
    static void showNotification(IntentService service, int id) {
        // The id chosen by the caller keeps the save and update notifications apart.
        // setOnlyAlertOnce stops repeated requests from alerting again.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is called before any other work for every request, so the service is in the
        // foreground while the file is written.
        showNotification(this, R.id.audio_cache_save_notification);
        String cacheName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
        // ERROR is kept when no map is registered under the name, in which case no file is opened,
        // or when any IOException occurs.
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                // MODE_PRIVATE truncates the file, so it ends up holding exactly the map's current
                // entries.
                OutputStream out = openFileOutput(cacheName, MODE_PRIVATE);
                try {
                    cacheMap.writeTo(out);
                } finally {
                    // Closing in finally releases the file even when writeTo throws.
                    out.close();
                }
                // SAVED is reached only after both the write and the close succeed.
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed back so receivers can tell which cache file was saved.
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
