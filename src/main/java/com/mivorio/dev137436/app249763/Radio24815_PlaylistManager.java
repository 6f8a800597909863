package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Class PlaylistManager. */
public class Radio24815_PlaylistManager extends 
        IntentService {
    
    /**
     * Action to load a playlist from a file.
     */		
    private static final String ACTION_LOAD =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.LOAD";
    
    /**
     * Action to expand a playlist.
     */		
    private static final String ACTION_EXPAND =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.EXPAND";
    
    /**
     * Action to save a playlist.
     */		
    private static final String ACTION_SAVE =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.SAVE";

    /**
     * Action to cancel the running operation.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast action indicating that the playlist has been
     * loaded and can be used or displayed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action indicating that the playlist could not
     * be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action indicating that the playlist has been
     * expanded and can be used or displayed.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast action indicating that the playlist has been
     * saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_SAVED";
   
    /**
     * Broadcast action indicating that an error has occurred.
     */ 
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra parameter holding the filename of the playlist
     * to load or save.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra parameter holding the id of playlists.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra parameter holding the resource id of the array of files
     * to use when expanding a template.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra parameter holding the resource id of the array of titles
     * to use when expanding a template.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra parameter holding the resource id of the array of descriptions
     * to use when expanding a template.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter holding the resource id of the array of track types
     * to use when expanding a template.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra parameter indicating whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameter holding the current status of the playlist manager.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";

    /**
     * Extra parameter holding the maximum age of a playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MS =
            "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager";

    /**
     * Shared preference holding the current status of the playlist manager.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
    * Prefix of the action names.
    */
    public static String getPrefix() {
        // Shared start of the ACTION_ and BROADCAST_ names. The EXTRA_ keys have no Radio24815
        // segment, so this prefix does not match them.
        return "com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.";
    }

    /**
     * Status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Indicates whether an operation is cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The playlist loader.
     */
    private volatile
            Playlist.PlaylistLoader loader;

    /**
     * The playlist builder.
     */
    private volatile
            Playlist.PlaylistBuilder expander;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Convenience method to create an intent for loading a playlist.
     * @param context           The application context.
     * @param filename			The filename containing the playlist.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The intent names this class explicitly, so it is delivered to this service alone.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio24815_PlaylistManager.class);
        intent.putExtra(Radio24815_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted. If the extra is absent, onHandleIntent uses 86400000 ms (24 h) instead.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file.
     * @param filename          The file name.
     * @param maxAgeMS          The maximum age of the playlist in file
     *                          in milliseconds.
     * @return The playlist object or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while this
        // worker thread is inside load().
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The time is taken before load(), so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status at whatever the caller set,
                // normally LOADING. A failed load returns null with ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    long timestamp = loader.timestamp;

                    long age = now - timestamp;
                    // The check runs only when maxAgeMS > 0. A negative age means the stored
                    // timestamp is later than now, and it also counts as STALE. Example: with
                    // maxAgeMS 86400000 and a timestamp 90000000 ms old, 90000000 > 86400000, so
                    // the result is STALE.
                    if (maxAgeMS > 0 &&
                            (age < 0 || age > maxAgeMS)) {

                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The file was read without error and is not too old,
                        // so the playlist can be used.

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before it is returned, and before the
                        // service's own LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {

                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on every failure path. Callers tell the cases apart by the status set here.
        return playlist;
    }

    /**
     * Reads the stored status.
     * @param context           The application context.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE. It must match the mode used in setStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,
                0);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREFERENCE_STATUS)) {
                // The stored string must be a PlaylistStatus constant name, because valueOf
                // accepts nothing else. setStatus only ever writes status.name().
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives a single service instance. The LOAD and EXPAND
        // handlers replace it before they broadcast.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here. isBusy counts SAVING and EXPANDING but not LOADING.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves a playlist to the given file.
     * @param playlist          The playlist.
     * @param filename          The file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // error starts true, so a null playlist or a null or empty filename skips saving and goes
        // straight to ERROR_SAVING with an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            error = false;

            // This replaces the field that onDestroy checks. onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }

            if (!error) {
                // If there was no error saving the playlist, send a message
                // to the broadcast manager that it can be loaded.

                setStatus(PlaylistStatus.SAVED);                    

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME,
                        filename);
                
                // The SAVED broadcast carries the filename, so receivers know which file to load.
                broadcastManager.sendBroadcast(intent);
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here. broadcastError then omits the extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status.
     * @param status            The status.
     */
    private void setStatus(PlaylistStatus status) {

        // The field and the preference are kept in step. The field feeds broadcasts and the
        // preference feeds readStatus in other components.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename          The filename of the playlist being loaded.
     * @param id                The id of the playlist being expanded.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError to
        // report the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (id != null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Constructor.
     */
    public Radio24815_PlaylistManager() {
        super("Radio24815_PlaylistManager");

    }

    /**
     * Oncreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, because every broadcast goes through it.
        broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is shutting down.
     */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Only a loader doing a load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called when an intent is received.
     * @param intent			The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before any work, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent always carry 0. This default applies only when
                // the extra is missing.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MS,
                        86400000);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // ACTION_CANCEL is handled in onStartCommand on the main thread while this
                    // runs on the worker thread. The flags are checked only after the load
                    // returns.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        // If the operation was cancelled, we don't need to do anything else.

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {

                        // Broadcast whether the playlist could be loaded.

                        if (playlist == null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The template is whatever an earlier LOAD or EXPAND left in currentPlaylist. If
                // it is null, the request ends in ERROR_EXPANDING.
                Playlist template = currentPlaylist;

                String id = null;

                if (template != null) {
                    id = template.id;
                    // All four ids must name string arrays. Otherwise getStringArray throws
                    // Resources.NotFoundException, and that includes the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist playlist = null;

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, template.id);
                        return;
                    } else {

                        if (template != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // Kept in a field so that a cancel arriving through onStartCommand
                                // can call cancel() on it.
                                expander = new Playlist.PlaylistBuilder(
                                        template.id, template.name);
                                if (expander != null) {

                                    String[] files = resources.getStringArray(
                                            filesResId);
                                    String[] titles = resources.getStringArray(
                                            titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] tracktypes = resources.getStringArray(
                                            trackTypesResId);

                                    // The expanded playlist inherits the template's metadata, not
                                    // the metadata from the resource arrays.
                                    expander.author = template.author;
                                    expander.category = template.category;
                                    expander.album = template.album;
                                    expander.imageUrl = template.imageUrl;

                                    playlist = expander.addTracks(
                                            files, titles, descriptions, tracktypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    } else {

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, not the template.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the template, so a later EXPAND
                                // starts from this result.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {

                                // Saving happens after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, template.id);
                        }
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // There is no template, so the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is stored even when savePlaylist rejects a null playlist or a null or
                // empty filename and immediately switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else

            if (Radio24815_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // Nothing to do
            }
        }

    }

    /**
     * Called when an intent is received.
     * @param intent			The intent.
     * @param flags                     Flags.
     * @param startId                   Start id.
     * @return The start type.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (Radio24815_PlaylistManager.ACTION_CANCEL.equals(action)) {

                    // Runs on the main thread before the intent is queued, so a cancel takes
                    // effect during the current onHandleIntent instead of waiting behind it.
                    cancelled = true;

                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }

                    stopSelf();
                }
            }
        }

        // The cancel intent is still passed on and queued. onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
