/*
 * Runs playlist jobs one at a time on a worker thread, chosen by the intent action: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from resource arrays, and SAVE
 * writes the current playlist to a file. Each step records its status both in a field and in
 * private SharedPreferences, so the static query methods can read it without a service instance.
 * Results and failures go out as local broadcasts carrying the file name, the playlist id or the
 * status. The static currentPlaylist is shared between jobs: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each load or build.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92960_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; onHandleIntent assigns it before sending
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, so receivers calling getCurrentPlaylist see the new
     * list.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status, read by broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio92960_PlaylistManager() {
        super("Radio92960_PlaylistManager");
    }

    /**
     * Goes by the persisted value, so it reports the last status written by any instance, not only
     * by a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent built without this
     * extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.LOAD", null,
                context, Radio92960_PlaylistManager.class);
        result.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or sets
     * nothing when the loader was cancelled, leaving onHandleIntent to report the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age runs from loader.timestamp to the moment loading began. For example, with
                    // a one-day limit (86,400,000 ms), an age of 90,000,000 ms is STALE.
                    long age = loadTime - loader.timestamp;
                    // A max age of zero or less accepts any age; the age >= 0 test rejects a
                    // timestamp later than the load start.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        Playlist result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the list as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }
                    setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Every action and broadcast string used in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
     * plus an error broadcast; an IOException takes the same path, while success returns early
     * after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so readStatus on any thread sees the new value once this
     * returns; the field is set first because broadcastError reads it.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", value.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; the file name and playlist
     * id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast goes through it, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing; an unknown action also falls through without a status
        // change.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24L); // 1 day in millisecs
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    Playlist newList = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after the load because onStartCommand can flag cancellation while it
                    // runs; a cancelled result wins over a loaded list, and a cancelled expander
                    // still held by this instance counts too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (newList != null) {
                        if (newList != null) {
                            Intent nextIntent = new Intent();
                            nextIntent.setAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newList;
                            nextIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", fileName);
                            nextIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                            broadcastManager.sendBroadcast(nextIntent);
                        }
                        return;
                    } else {
                        Intent nextIntent = new Intent();
                        nextIntent.setAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds whatever loadPlaylist last set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        nextIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
                        nextIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(nextIntent);
                        return;
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local copy, so a setCurrentPlaylist call during the build does not
                // change the source list.
                Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist != null) {
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String fileNameToUse = "";
                    boolean saveAfterward = false;
                    String playlistId = workingPlaylist.id;
                    Playlist newPlaylist = null;

                    filesResId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileNameToUse = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
                    // An empty file name turns off the save even if the flag is set; savePlaylist
                    // separately rejects a null name.
                    saveAfterward = !"".equals(fileNameToUse) && intent.getBooleanExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancellation is checked once here before the build, and again afterwards
                    // through the expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else if (workingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Reusing the id and name keeps playlistId valid for the
                            // expanded list.
                            expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent and are
                                // passed to addTracks together.
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                // Carries the old list's metadata over, so only the tracks differ
                                // in the built playlist.
                                builder.description = workingPlaylist.description;
                                builder.author = workingPlaylist.author;
                                builder.imageUrl = workingPlaylist.imageUrl;
                                builder.category = workingPlaylist.category;
                                newPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent nextIntent = new Intent();
                            nextIntent.setAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            nextIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(nextIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterward) {
                            savePlaylist(newPlaylist, fileNameToUse);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a file name nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.SAVE".equals(action)) {
                // With a null current playlist savePlaylist ends in ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so the cancel
        // reaches a job already running on the worker thread.
        if (intent != null && "com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is never reset, so later LOAD or EXPAND intents handled by this same
            // instance report cancellation.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service also leads to onDestroy, which cancels a loader or expander
            // still pending or running.
            this.stopSelf();
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
