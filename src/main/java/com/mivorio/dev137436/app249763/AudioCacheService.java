/*
 * Keeps an in-memory map from audio URLs to cached files and their download state, and coordinates
 * the services that do the actual work: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read a named cache file, and AudioCacheUpdater records downloads that
 * belong to a cache other than the current one. Requests arrive as start intents or as direct
 * calls from bound clients. Results come back as local broadcasts to four inner receivers, which
 * update the map and re-broadcast AudioCache events. startSaver puts the map into a static
 * registry keyed by cache name before starting the saver, and the loader receiver takes loaded
 * maps from that registry. Name fields allow one save and one load per name at a time,
 * activeDownloads holds the foreground notification until the last download ends, and
 * lastChangeTime compared with lastSaveTime decides whether a save is needed.
 */
package com.mivorio.dev137436.app249763;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the cache file whose map is active; an empty string means the map has no name yet.
     * Download intents carry it, so the downloader receiver can tell whether a broadcast belongs
     * to this cache.
     */
    private String currentFile = "";
    /**
     * Name of the save now in flight. startSaver refuses a second save of the same name until the
     * saver receiver resets this to an empty string on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Name of the plain load now in flight, used the same way by startLoader and the loader
     * receiver. Merge loads started by loadAndMerge do not set it.
     */
    private String loadingFile;
    /**
     * Name to load once the current save finishes. The saver receiver starts it on any save
     * outcome, and startLoader clears it when a load of that name starts by another route.
     */
    private String pendingFile = "";
    /**
     * Set to saveStartTime, not to the finish time, when a save succeeds. A change made while the
     * save was running stays unsaved: a save starts at 1000, a change lands at 1500, SAVED arrives
     * at 2000, so lastSaveTime is 1000 and hasChanges() is true.
     */
    private long lastSaveTime;
    /**
     * Bumped by cacheStatusListener and by the loader receiver after a load or merge; hasChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long saveStartTime;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Turns a deletion result reported by the map into a DELETED broadcast on success, or an ERROR
     * broadcast with a formatted message on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String fromUrl, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Registry of maps by cache name, shared by every instance of the service and created lazily.
     * It is a ConcurrentHashMap, which rejects null values, so putCacheMap turns a null map into a
     * removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A non-null map replaces any earlier entry under that name, and
     * a null map removes the entry.
     */
    public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheName, cacheMap);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        AudioCacheMap cacheMap = null;
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(cacheName);
        }
        return cacheMap;
    }

    // remembers that the given cache file does not exist, so it is not loaded for merging again
    private static void setNotFound(Context context, String cacheName) {
        // The flag is stored in the private "AudioCacheService" preferences under "notfound_" plus
        // the name, which is the key loadAndMerge reads. apply() writes it asynchronously.
        if (cacheName != null && cacheName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Active map. The field initializer runs before onCreate; openCache and the merge branch of
     * the loader receiver replace it, and onDestroy sets it to null, which is why the public
     * accessors below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Assigned in onCreate; every broadcast sent and every receiver registered goes through it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep each one registered only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this instance, so they can call the public
        // methods such as download, changeCache and getCacheItem directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the active map under currentFile only when there are unsaved changes. startSaver
     * ignores an empty name, so an unnamed map is not saved here.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    @Override
    public void onCreate() {
        // The channel id "audio_cache" must match the id used in getNotificationBuilder. On
        // Android O and later a notification needs a channel, and low importance with no lights,
        // vibration or badge keeps the download notification quiet.
        super.onCreate();


        //check if post oreo

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Gives this service its own map when the field holds null or the shared EMPTY_MAP object,
        // so the listeners are not attached to a shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Hands the map the listener that timestamps status changes and re-broadcasts them.
        cacheMap.cacheStatusListener = cacheStatusListener;


        //broadcast intent filter



        if (downloaderReceiver == null) {

            // The five FileDownloader actions match the five branches of FileDownloaderReceiver;
            // an action left out of this filter would never reach its branch.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app249763.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app249763.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }




        // Registers the receiver for save results and starts with no save marked in flight, so the
        // first startSaver call is not skipped.
        if (saverReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }



        // Registers the receiver for load results and starts with no load marked in flight.
        if (loaderReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }



        // Registers the receiver for AudioCacheUpdater results; its SAVED action reports that a
        // download from another cache was recorded.
        if (updaterReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are detached to stop
        // it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.cacheStatusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.START")) {
            // start (restart) service
        } else if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.SAVE_CACHE")) {
            String cacheName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
            // With no FILENAME extra, the save falls back to the current file. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((cacheName == null || cacheName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // get current filename
                cacheName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves.
            if (!onlyIfChanged || hasChanges()) {
                // save if forced or if has changes
                saveFile(cacheName);
            }
        } else if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String cacheName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
            // Uses the same fallback to the current file; an empty result makes startLoader a
            // no-op.
            if ((cacheName == null || cacheName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // get current filename
                cacheName = currentFile;
            }
            startLoader(cacheName);
        } else if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.SET_ITEM")) {
            // set item data
        } else if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD")) {
            // download file to cache
            String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
            // The AUTOPLAY_INTENT is passed through download to FileDownloader and fired by a
            // receiver once the file is in place.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT");
            boolean started = download(fromUrl, overwrite, autoplay, playIntent);
        } else if (action.equals("com.mivorio.dev137436.app249763.AudioCache.action.DELETE")) {
            // delete file from cache
            String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
            deleteCache(fromUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * A URL counts as pending from the moment download hands it to FileDownloader, or a
     * DOWNLOADING broadcast adds it, until a terminal broadcast for it arrives.
     */
    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // The system is running low on memory
        super.onLowMemory();
    }

    /**
     * True when a status change or load happened after the start time of the last successful save.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. download resets the content text and the PROGRESS branch updates the
     * progress bar on the same builder. setOnlyAlertOnce stops each progress update from alerting
     * again, and setOngoing keeps the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the active map, whatever name it is saved under.
     */
    private void saveFile(String cacheName) {
        startSaver(cacheName, cacheMap);
    }

    /**
     * A request for the name already being saved is dropped, but a different name starts another
     * save. The map is put into the registry before the intent is sent, so it is already there
     * under that name when the saver starts. On Android O and later,
     * ContextCompat.startForegroundService requires the started service to call startForeground
     * promptly.
     */
    private void startSaver(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0 && map != null) {
            if (!cacheName.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(cacheName, map);
                saveIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", cacheName);
                savingFile = cacheName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Generic error with an empty FILE extra, used when there is no specific message or cache
     * name.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error carrying both the affected name, a URL or cache name depending on the caller, and a
     * readable message.
     */
    final void broadcastErrorMessage(String cacheName, String error) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILE", cacheName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches the active map to the one named cacheName. If the registry already holds that map,
     * the map is reused with this service's listeners reattached. When changeCache is true, the
     * entries of the previous active map are first merged into it. Otherwise an empty map becomes
     * active at once and a load is started. When that load completes, the loader receiver calls
     * this method again with changeCache true, and if the registry now holds a different map
     * object, entries gathered in the interim map are merged into it.
     */
    private void openCache(String cacheName, boolean changeCache) {
        AudioCacheMap found = getCacheMap(cacheName);
        if (found == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.cacheStatusListener = cacheStatusListener;
            putCacheMap(cacheName, cacheMap);
            startLoader(cacheName);
        } else {
            found.mapListener = mapListener;
            found.cacheStatusListener = cacheStatusListener;
            if (changeCache && cacheMap != null && found != cacheMap) {
                found.mergeFrom(cacheMap);
            }
            cacheMap = found;
        }
        // Set in both branches, so the name is current even while its contents are still loading.
        currentFile = cacheName;
    }

    public final boolean downloadFile(String fromUrl) {
        // Convenience form: no overwrite, no autoplay, no play intent.
        return download(fromUrl, false, false, null);
    }

    public final void loadAndMerge(String cacheName) {
        // cacheName must be non-null. Loads another cache file with MERGE_AND_DELETE set. The
        // loader receiver then merges the active map into the loaded one, deletes the file and
        // marks it not found, so a given name is merged in at most once. A name already marked not
        // found, or equal to the current file, is skipped.
        if (cacheName.length() > 0) {
            boolean notFound = false;
            if (cacheName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            if (!notFound) {
                if (!cacheName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", cacheName);
                    loadIntent.putExtra("com.mivorio.dev137436.app249763.extra.MERGE_AND_DELETE", true);
                    // loadingFile is not set here, so a merge load does not block or get confused
                    // with a plain load of the same name.
                    startService(loadIntent);
                }
            }
        }
    }

    public final void changeCache(String cacheName) {
        // cacheName must be non-null, and asking for the current name does nothing. A named
        // current map is registered and saved under its own name and then left behind without
        // merging. An unnamed current map is merged into the new cache so its entries are kept.
        // With no active map the new cache is simply opened.
        if (cacheName.length() > 0) {
            if (cacheMap != null) {
                if (cacheName.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                } else {
                    openCache(cacheName, true);
                    return;
                }
            }
            openCache(cacheName, false);
        }
    }

    final void startLoader(String cacheName) {
        // A second load of the name already loading is dropped. loadingFile is reset by the loader
        // receiver when the load ends.
        if (cacheName != null && cacheName.length() > 0) {
            if (!cacheName.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", cacheName);
                loadingFile = cacheName;
                startService(loadIntent);
                // A direct load of the pending name makes the deferred load after the save
                // unnecessary.
                if (cacheName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    public final void cancelDownload(String fromUrl) {
        // Only QUEUED or DOWNLOADING items can be cancelled. The request goes to FileDownloader,
        // and its CANCELLED broadcast later updates the state and releases the foreground hold.
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    /**
     * URLs handed to FileDownloader whose terminal broadcast has not arrived. The receivers set
     * the field back to null when it empties and addPending recreates it, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of foreground holds taken by download. It is decremented on each terminal result,
     * clamped at zero, and stopForeground runs when it reaches zero. Two downloads give 2; when
     * the first finishes it drops to 1 and the notification stays; when the second finishes it
     * drops to 0, unsaved changes are saved and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Creates the set on first use; adding a URL already present changes nothing.
     */
    private void addPending(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Returns true when the URL is already pending, already cached, or newly queued. Returns false
     * for an empty URL, a missing map, or when CachePolicy.isDownloadAllowed() refuses.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // A repeat request for a URL already in flight reports success without taking another
        // foreground hold.
        if (isPending(fromUrl)) {
            return true;
        }
        // Every download shares one notification id, so one notification stands for all active
        // downloads. The hold is taken before the checks below, and each early exit releases it
        // again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Reuses the existing file only when the map marks the URL downloaded and the file is
            // still on disk. If the file has vanished, the code falls through and downloads it
            // again.
            if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
                String cacheFilePath = cacheMap.getPath(fromUrl);
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    cacheMap.setState(fromUrl, CacheItem.CacheState.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.TO_PATH", cacheFilePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // When the policy refuses, the code skips to the release at the end and returns false,
            // and the map state is left unchanged.
            if (CachePolicy.isDownloadAllowed()) {
                cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
                // ensure path directory exists
                File cacheDirFile = new File(cacheMap.getCacheDir());
                //noinspection ResultOfMethodCallIgnored
                cacheDirFile.mkdirs();

                // A fresh path is created and stored before the intent is built, so TO_PATH is
                // read back from the map. OVERWRITE is passed as false to the downloader; the
                // overwrite argument here only decides whether the existing-file shortcut above is
                // skipped.
                String toPath = cacheMap.createPath(fromUrl);
                cacheMap.setPath(fromUrl, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.TO_PATH", cacheMap.getPath(fromUrl));
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app249763.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // The foreground hold taken above stays until a terminal broadcast for this URL
                // decrements activeDownloads.
                addPending(fromUrl);
                return true;
            }
        }
        // Reached for a missing map, an empty URL or a refused download; releases the hold taken
        // at the start.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    //service methods


    final void broadcastLoaded(String file) {
        // Tells listeners that the named cache file has been loaded or merged into the active map.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        // Sent both by mapListener and by deleteCache once a file has been removed.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String cacheName) {
        // Sent when a save or a plain load is cancelled.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        // Sent for downloads that finish in this cache and for those recorded by
        // AudioCacheUpdater.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setStatus(String fromUrl, CacheItem.CacheState state) {
        // This setter and the two below do nothing after onDestroy has cleared cacheMap.
        if (cacheMap != null) {
            cacheMap.setState(fromUrl, state);
        }
    }

    public final void setProgress2(String fromUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUrl, progress);
        }
    }

    public final void setAvailable(String fromUrl, boolean available) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUrl, available);
        }
    }

    /**
     * Returns true only when the map and URL are present, downloads are allowed and the item is
     * marked downloaded, even if its path turns out empty. If the file exists, it is deleted on a
     * FileDeleteTask and the map is reset in the callback. If the file is already gone, the map is
     * reset at once without a broadcast.
     */
    public final boolean deleteCache(final String fromUrl) {
        boolean found = false;
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            found = true;
            if (CachePolicy.isDownloadAllowed() && cacheMap.isDownloaded(fromUrl)) {
                final String path = cacheMap.getPath(fromUrl);
                if (path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // The map is captured now, so the result is applied to the map that made
                        // the request even if the active map changes before the task finishes.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    map.setDownloaded(fromUrl, false);
                                    map.setState(fromUrl, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUrl, path);
                                } else {
                                    broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(fromUrl, false);
                        cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
                    }
                }

            } else {
                found = false;
            }
        }
        return found;
    }

    /**
     * Returns CacheItem.empty() when there is no active map, so callers get an item instead of
     * null.
     */
    public final CacheItem getCacheItem(String fromUrl) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUrl);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * False when there is no active map.
     */
    public final boolean isTracked(String fromUrl) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.isTracked(fromUrl);
        }
        return tracked;
    }

    /**
     * False when there is no active map.
     */
    public final boolean isDownloaded(String fromUrl) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.isDownloaded(fromUrl);
        }
        return downloaded;
    }

    /**
     * An empty string when there is no active map; otherwise whatever path the map stores for the
     * URL.
     */
    public final String getCachePath(String fromUrl) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUrl);
        }
        return path;
    }

    /**
     * Optional extra listener that receives each status change after the broadcast; it is only
     * called when non-null.
     */
    private CacheLoader.CacheListener statusListener;

    /**
     * Every status change marks the cache as changed and is re-broadcast as STATUS_CHANGE with the
     * state's enum name, so any later saveIfChanged call writes it out.
     */
    private CacheLoader.CacheListener cacheStatusListener = new CacheLoader.CacheListener() {
        @Override
        public void setStatus(String fromUrl, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILE", fromUrl);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.setStatus(fromUrl, state);
            }
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache's name. The URL and path come in the KEY and PATH extras, the same
     * names put on the updater intent. A pending URL releases its foreground hold here; a URL that
     * was not pending is only announced as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status updates from the AudioCacheUpdater
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.PATH");
                    boolean startPlay = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                    // The play intent is fired only when AUTOPLAY is set; a cancelled
                    // PendingIntent is ignored.
                    if (startPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore start
                            }
                        }
                    }
                    if (isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // The last hold to be released saves unsaved changes before the
                        // notification goes away.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(fromUrl, toPath);
                }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.mivorio.dev137436.app249763.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Cancellation and error are handled the same way: only a pending URL releases its
                // hold, and nothing is broadcast.
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status updates from the IntentService
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean fromCurrentCache;
            String action = intent.getAction();
            String receivedCache = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.AUDIO_CACHE_FILENAME");
            // A null or missing cache name never matches, so such broadcasts depend on the map
            // tracking the URL.
            fromCurrentCache = ((receivedCache != null && receivedCache.equals(currentFile)));


            if ("com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cacheMap.isTracked(fromUrl)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.TO_PATH");
                        cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);

                        // Adds the URL to the pending set, so the terminal broadcast later
                        // releases a hold; the set ignores duplicates when DOWNLOADING repeats.
                        addPending(fromUrl);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app249763.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cacheMap.isTracked(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUrl, true);
                        cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean startPlay = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                        if (startPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore start
                                }
                            }
                        }


                        // Pending status is read before removal, so the decrement below still sees
                        // it. A download for the current cache releases a hold even if it was not
                        // pending.
                        boolean isPending = isPending(fromUrl);
                        if (fromCurrentCache || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        if (fromCurrentCache || isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache's name is forwarded to
                    // AudioCacheUpdater so that cache's saved file records it. This happens even
                    // when the active map also tracks the URL. All original extras are copied and
                    // then the cache name, KEY and PATH are set explicitly.
                    if (!fromCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.TO_PATH");
                        if (receivedCache != null && !receivedCache.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app249763.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUDIO_CACHE_FILENAME", receivedCache);
                            updaterIntent.putExtra("com.mivorio.dev137436.app249763.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.mivorio.dev137436.app249763.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app249763.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cacheMap.isTracked(fromUrl)) {
                        long bytesReceived = intent.getLongExtra("com.mivorio.dev137436.app249763.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app249763.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.TO_PATH");
                        // Shows only the last path segment, split on '/' or else on '\\':
                        // "/data/cache/a1.mp3" gives "a1.mp3", and a path with no separator is
                        // shown whole.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            int lastSlash = fileName.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = fileName.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                fileName = fileName.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) bytesReceived, false)
                                .build();
                        // Reusing the foreground notification id updates that notification in
                        // place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev137436.app249763.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cacheMap.isTracked(fromUrl)) {
                        // Marks the item CANCELLED; the hold is released only for the current
                        // cache or a pending URL, as in the DOWNLOADED branch.
                        cacheMap.setState(fromUrl, CacheItem.CacheState.CANCELLED);
                        boolean isPending = isPending(fromUrl);
                        if (fromCurrentCache || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev137436.app249763.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cacheMap.isTracked(fromUrl)) {
                        // Broadcasts an ERROR carrying the downloader's message when it has one,
                        // and the generic error otherwise; the hold is then released the same way
                        // as for cancellation.
                        cacheMap.setState(fromUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = isPending(fromUrl);
                        if (fromCurrentCache || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. A result whose name is not the save in flight is
     * ignored. Any outcome clears savingFile and starts the deferred load in pendingFile, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status updates from the IntentService
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String curSavingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                if (curSavingFile != null && curSavingFile.equals(savingFile)) {
                    // Records the save's start time, not the time now; see lastSaveTime.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app249763.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app249763.extra.FILENAME", curSavingFile);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String curSaveFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                if (curSaveFile != null && curSaveFile.equals(savingFile)) {

                    broadcastCancelled(curSaveFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String curSavingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                if (curSavingFile != null && curSavingFile.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A MERGE_AND_DELETE result comes from loadAndMerge;
     * any other result comes from startLoader and is applied only if its name is still the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Broadcast receiver for receiving status updates from the IntentService
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String curLoadingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // A merge result for the current file is ignored, since merging the active
                        // map with itself would gain nothing.
                        if (curLoadingFile != null && curLoadingFile.length() > 0 && !curLoadingFile.equals(currentFile)) {

                            // The loader leaves the loaded map in the registry under its file
                            // name; without it there the whole merge is skipped.
                            AudioCacheMap loadedMap = getCacheMap(curLoadingFile);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.mapListener = mapListener;
                                    loadedMap.cacheStatusListener = cacheStatusListener;
                                    // Entries of the active map are merged into the loaded map,
                                    // which then becomes the active map and is registered under
                                    // the current name, not under the merged file's name.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                final File fileToDelete = getFileStreamPath(curLoadingFile);
                                final String path = fileToDelete.getAbsolutePath();
                                // The merged source file is deleted in the background and the
                                // result is not checked; it is marked not found in either case, so
                                // loadAndMerge will not try it again.
                                if (fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // mark file as NOT found
                                setNotFound(AudioCacheService.this, curLoadingFile);
                                if (curLoadingFile != null && curLoadingFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(curLoadingFile);
                                }

                                // The merged entries count as a change, so the next saveIfChanged
                                // writes them to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(curLoadingFile);
                            }
                        }
                    } else if (curLoadingFile != null && curLoadingFile.length() > 0 && curLoadingFile.equals(currentFile)) {
                    // Switches to the loaded map and merges in anything gathered in the interim
                    // map since openCache created it.
                    openCache(curLoadingFile, true);

                        if (curLoadingFile.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(curLoadingFile);
                        loadingFile = "";
                    } else if (curLoadingFile != null && curLoadingFile.equals(loadingFile)) {
                        loadingFile = "";
                    }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String curLoadingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                if (curLoadingFile != null && curLoadingFile.equals(loadingFile)) {
                    broadcastCancelled(curLoadingFile);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String curLoadingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.MERGE_AND_DELETE", false);
                // A missing merge source is just marked not found, with no error broadcast; a
                // missing plain load reports an error.
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, curLoadingFile);
                } else {
                    if (curLoadingFile != null && curLoadingFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String curLoadingFile = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app249763.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent; only a failed plain load that is still in flight
                // reports an error and clears loadingFile.
                if (!mergeAndDelete) {
                    if (curLoadingFile != null && curLoadingFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

}
