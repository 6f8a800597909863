/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, keeps the latest result in a static playlist shared across the process, and reports each
 * outcome as a local broadcast. Each step sets a status that is held in a volatile field and also
 * committed to private shared preferences, so the static helpers can read it from other components
 * without an instance. Cancel requests are intercepted in onStartCommand on the main thread, which
 * sets a flag and signals the active loader or expander; queued work checks those flags around its
 * own steps. Expansion builds a new playlist from the shared one plus four string-array resources
 * and can then save it, while loading replaces the shared playlist only on success.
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

/**
 * Handles loading, saving and expanding playlists
 */
public class Radio92958_PlaylistManager extends IntentService {

    /**
     * Key modifier for the playlist manager.
     * @return package-specific string to be used as a prefix for actions
     * and broadcasts.
     */
    public static String getPackagePrefix() {
        // Every action and broadcast name below is this prefix plus a suffix, so ACTION_LOAD ends
        // in "action.LOAD"; the extra keys are spelled out in full and do not use this prefix.
        return "com.mivorio.dev137436.app249763.Radio92958.PlaylistManager.";
    }

    /**
     * Actions handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_SAVE = getPackagePrefix()
            + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix()
            + "action.EXPAND";
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getPackagePrefix()
            + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered inside this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPackagePrefix()
            + "broadcast.ERROR";

    /**
     * Resource ids of string arrays for ACTION_EXPAND; getIntExtra yields 0 when an id is absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA_FILENAME appears both in requests and in reply broadcasts, and EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    /**
     * setStatus writes the status to this preference file under the key "STATUS", and readStatus
     * reads it from there.
     */
    private static final String PREFS_FILENAME =
            "com.mivorio.dev137436.app249763.Radio92958.PlaylistManager";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; the worker replaces it after a successful
     * load or expand.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker; once true it stays true
     * for this instance, so later queued expand and load requests also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so the main-thread cancel paths can reach the object the worker is currently
     * using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio92958_PlaylistManager.ACTION_LOAD,
                null, context, Radio92958_PlaylistManager.class);
        intent.putExtra(Radio92958_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio92958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * The status extra comes from the current status field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio92958_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio92958_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio92958_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    Radio92958_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, setting the
     * matching status in each case except a plain cancel. Example: now = 100,000, file timestamp =
     * 40,000 and maxAgeMillis = 50,000 give age = 60,000 > 50,000, so the status is STALE; a
     * timestamp later than now gives a negative age, which is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // the loader can be cancelled from onStartCommand or onDestroy
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without a status change; onHandleIntent then detects
                // the cancel and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent stores it in
                // sharedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current playlist status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                Radio92958_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status committed by any
     * instance, even one that has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getSharedPlaylist() {
        return Radio92958_PlaylistManager.sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Radio92958_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    public Radio92958_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio92958_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is handled here, before it is queued
        if (intent != null) {
            // Runs on the main thread, so a cancel reaches a loader or expander that the worker is
            // still busy with.
            String action = intent.getAction();
            if (Radio92958_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent, and stopSelf leads to onDestroy, which
                // signals the loader and expander again.
                cancelled = true;

                if (loader != null) {
                    // request the loader to cancel
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // flag cancellation
                }
                if (expander != null) {
                    // request the expander to cancel
                    expander.cancel();
                }

                // stop this service
                stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, where it has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save also stores its PlaylistLoader in the loader field, so the SAVING check keeps the
     * service from cancelling a save in progress.
     */
    @Override
    public void onDestroy() {
        // cancel a pending or running load, unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {

            // request the loader to cancel
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // flag cancellation
        }
        // Only an expander that is pending or running is signalled; a finished one is left alone.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // request the expander to cancel
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } else {
            // Each action runs to completion on the worker thread before the next queued intent is
            // taken.
            final String action = intent.getAction();
            if (Radio92958_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // expand?
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so storing a new shared playlist later does not change
                // which playlist is being expanded.
                Playlist sourcePlaylist = Radio92958_PlaylistManager.sharedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts after the build can name the source
                // playlist.
                final String sourceId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(
                        Radio92958_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        Radio92958_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        Radio92958_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        Radio92958_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(Radio92958_PlaylistManager.EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename)
                        && intent
                        .getBooleanExtra(
                                Radio92958_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // expand the playlist
                Playlist playlist = null;
                // make sure the task is not already cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    // copy over settings if we have an existing playlist
                    if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before addTracks runs so the main thread can
                            // cancel it partway through the build.
                            expander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files =
                                        res.getStringArray(filesResId);
                                String[] titles =
                                        res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist, while the tracks
                                // come only from the resource arrays.
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                }

                // check whether expanding was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }

                // On success the order is: status EXPANDED, AudioService notified, sharedPlaylist
                // replaced, then the broadcast carrying the new id.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the expanded playlist, and this happens before
                    // sharedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // broadcast a playlist-expanded message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Radio92958_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before sendBroadcast, so a receiver that calls
                        // getSharedPlaylist gets the expanded playlist.
                        Radio92958_PlaylistManager.sharedPlaylist = playlist;
                        broadcastIntent
                                .putExtra(
                                        Radio92958_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs on the same worker thread, so the status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // report an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }

            } else if (Radio92958_PlaylistManager.ACTION_SAVE.equals(action)) {
                // save
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra(Radio92958_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever the shared playlist holds when this request is handled; if it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(Radio92958_PlaylistManager.sharedPlaylist,
                        filename);
            } else if (Radio92958_PlaylistManager.ACTION_LOAD.equals(action)) {
                // load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(Radio92958_PlaylistManager.EXTRA_FILENAME);
                // Uses one day when the extra is missing, and intents from createLoadIntent use 0,
                // meaning no age limit.
                long maxAgeMillis = intent
                        .getLongExtra(
                                Radio92958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                Radio92958_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // An empty or null filename sends the error broadcast, not the not-loaded
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // check whether loading or expanding was cancelled
                    if ((cancelled)
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // broadcast a playlist-loaded message
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Radio92958_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so receivers see the new shared
                            // playlist.
                            Radio92958_PlaylistManager.sharedPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(
                                            Radio92958_PlaylistManager.EXTRA_FILENAME,
                                            filename);
                            broadcastIntent
                                    .putExtra(
                                            Radio92958_PlaylistManager.EXTRA_PLAYLIST_ID,
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast a playlist-not-loaded message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(Radio92958_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                        // since all three end here.
                        broadcastIntent.putExtra(
                                Radio92958_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(
                                Radio92958_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Radio92958_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename; the playlist is wrapped in a
     * PlaylistLoader held in the loader field, which is why onDestroy checks for SAVING before
     * cancelling the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast a playlist saved message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(Radio92958_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(
                                    Radio92958_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // A failed write sends an error broadcast instead of PLAYLIST_SAVED.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance, including onDestroy's check and the status extras in
        // broadcasts.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                Radio92958_PlaylistManager.PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes to disk before it returns, so the status is persisted before the
                // next step or broadcast and the static readers see it.
                editor.commit();
            }
        }
    }
}
