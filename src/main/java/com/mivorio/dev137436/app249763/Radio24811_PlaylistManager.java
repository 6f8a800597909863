/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. onStartCommand reacts to CANCEL on the main thread by
 * flagging the current loader and builder, and onHandleIntent checks those flags after each step.
 * Every status change is written both to a volatile field and to SharedPreferences, so the static
 * getStatus helpers can read it from an activity without a service instance. The resulting
 * Playlist is held in a static field shared across service instances; expanding reads it and then
 * replaces it. Status must be set before broadcastError, which copies the current status into the
 * error broadcast.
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

public class Radio24811_PlaylistManager extends IntentService {

    // *** INTENT ACTIONS ***
    // *    'command'
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.EXPAND";

    // *    'replies'
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.ERROR";

    // *** INTENT EXTRAes ***
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final long DEFAULT_MAX_AGE_DAYS = 1; // 0 = always load 'fresh' data, 1 = older than 1 day -> stale, >1  = older than n days stale
    /**
     * The arithmetic is done in long because DEFAULT_MAX_AGE_DAYS is long: 1 * 24 * 3600 * 1000 =
     * 86,400,000 ms, with no int overflow.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_DAYS * 24 * 3600 * 1000;

    /**
     * Static, so it outlives a single service instance and is read and replaced by other classes
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        // Every action and broadcast constant above starts with this prefix, so a receiver can
        // match on it; the extra keys do not.
        return "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.";
    }
    static boolean isExpanding(ContextWrapper activity) {
        // These helpers read the persisted status, so they reflect the last status any service
        // instance wrote, or UNKNOWN if none was stored.
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = getStatus(activity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24811_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file whatever its age, so this
        // intent never yields STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }


    public Radio24811_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Radio24811_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcaster is set before any broadcast
        // is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver, so it is left alone and only a load in
        // progress is marked cancelled; a running builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL has to be handled here, on the main thread, because onHandleIntent processes
            // intents in order and would only see it after the running job finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancel signals counts as cancelled, including a loader
                    // cancel where loadPlaylist left the status at LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // load failed
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist set on failure, e.g. STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());     // error or stale (out of date)
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so the rest of this job uses one playlist even if
                // currentPlaylist is replaced elsewhere.
                Playlist expandingPlaylist = currentPlaylist;
                if (expandingPlaylist != null) {
                    String playlistId = expandingPlaylist.id;
                    // Missing resource ids default to 0 and are passed to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist rejects null and empty names
                    // itself and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // The flag is read once, so a cancel seen at the start is reported only here
                    // and the result chain below skips it.
                    boolean cancelledAtStart = cancelled;
                    if (cancelledAtStart) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        playlist = null;
                    } else if (expandingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are being added.
                            builder = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the metadata of the one it replaces;
                                // only the tracks come from the resource arrays.
                                builder.description = expandingPlaylist.description;
                                builder.author = expandingPlaylist.author;
                                builder.imageUrl = expandingPlaylist.imageUrl;
                                builder.category = expandingPlaylist.category;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Outcomes are checked in order: cancel at start, cancel during the build,
                    // success, then failure for a null result.
                    if (cancelledAtStart) {
                        // already reported as cancelled above
                    } else if (builder != null && builder.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, after the expanded broadcast, and
                            // sends its own SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // No check for a missing playlist or filename here; savePlaylist handles both and
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }



    private void savePlaylist(Playlist playlist, String filename) {
        // Fails without a save attempt when the playlist is null or the filename is null or empty.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving so cancel and destroy can see it; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returns so the error path below runs only on a rejected input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so callers set the failure or cancel status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }


    /**
     * Returns null when the load is cancelled, failed, stale or not found. On cancel reported by
     * the loader, the status stays LOADING; on failure it becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a CANCEL arriving on the main thread can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long nowMillis;
            long loadedMillis;
            Playlist playlist = null;
            try {
                // Taken before the load so the age is measured from when the request began.
                nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                loadedMillis = loader.timestamp;
                long deltaMillis = nowMillis - loadedMillis;
                // Example with the default max age 86,400,000 ms: a file saved 2 days ago gives a
                // delta of 172,800,000 and is STALE, one saved 3 hours ago gives 10,800,000 and is
                // FRESH; a timestamp in the future gives a negative delta and is STALE unless
                // maxAgeMillis is 0 or less.
                if (maxAgeMillis <= 0 || (deltaMillis >= 0 && deltaMillis <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a fresh playlist before the caller stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from other
                // read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }


    static PlaylistStatus getStatus(ContextWrapper activity) {
        PlaylistStatus retval= PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned
        // back into the enum.
        if (prefs != null && prefs.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Uses the same preferences file and key as getStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new status.
                editor.commit();
            }
        }
    }

}
