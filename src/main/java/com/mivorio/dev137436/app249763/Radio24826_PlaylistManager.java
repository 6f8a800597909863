/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it back to a file, reporting each outcome as a local broadcast.
 * IntentService queues the intents and passes them one at a time to onHandleIntent on a worker
 * thread, which dispatches on the action to loadPlaylist, the expansion code or savePlaylist.
 * Progress is kept in the status field and also written to shared preferences by setStatus, so the
 * static helpers such as isExpanding can read it from other components. The playlist itself lives
 * in a static field shared by every instance. A cancel intent is acted on in onStartCommand on the
 * main thread, which sets flags that the worker thread checks.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24826_PlaylistManager extends IntentService
{
    public Radio24826_PlaylistManager() {
        super("Radio24826_PlaylistManager");
    }

    /**
     * Set by a successful load and replaced by a successful expand; expand and save both read it.
     * Being static, it outlives a single service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager = null;
    /**
     * broadcastError reads this field, so callers must call setStatus before broadcasting an
     * error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so any load or expand that this instance
     * handles afterwards also ends as cancelled.
     */
    private volatile boolean cancelled;

    public static final String PREFS_PREFIX = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Returns the preferences name followed by a dot.
     */
    public static String getPrefix() { return PREFS_PREFIX + "."; }

    private static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent actions.
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev137436.app249763.Radio24826.PlaylistManager.broadcast.ERROR";

    // Intent extra names.
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, a load uses a limit of 86400000 ms, which is 24 hours; a value of
     * zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service. A status written by an earlier run is still returned after that
     * run has ended.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            String statusStr = settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    // The status is persisted so that other components can query it via readStatus().
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // sends its broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are attached only when non-null, so receivers must check which
     * extras are present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(INTENT_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passing a max age of 0 skips the staleness check. A file saved a week ago therefore still
     * loads with status FRESH instead of STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate must run before any intent is handled, because every broadcast goes through
        // this manager and is delivered only inside this process.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel is handled here because this method runs on the main thread even while
            // onHandleIntent is busy; a cancel queued behind the running work would come too late.
            // The intent is still passed to super, so it later reaches the empty CANCEL branch in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled here, so a save already in progress keeps its
        // loader state. An active builder is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The age limit defaults to one day when the intent does not carry the extra.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked only after loadPlaylist returns. The service flag, a
                    // cancelled loader or a cancelled builder each override the result with
                    // CANCELLED_LOADING and an error broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null)
                        {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(INTENT_CATEGORY);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist already sees the new one.
                                Radio24826_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(INTENT_CATEGORY);
                            // Receivers tell a stale file from a missing or unreadable one through
                            // this status extra.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // Reached when the filename extra is null or empty; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last loaded or set through
                // setCurrentPlaylist. If there is none, the else branch reports ERROR_EXPANDING
                // with neither filename nor id.
                Playlist unexpandedPlaylist = Radio24826_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    Resources res = null;
                    // Each of the four extras must name a string-array resource. The default 0
                    // names no resource, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving; a null filename passes this test. In
                    // that case savePlaylist reports ERROR_SAVING after an otherwise successful
                    // expand.
                    boolean saveAfterAdding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // If a cancel arrived before this intent started, the handler returns before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else {
                        if (unexpandedPlaylist != null)
                            res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so that a cancel intent or onDestroy
                            // can reach it while it is adding tracks.
                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (builder != null) {
                                String[] fileList = res.getStringArray(filesResId);
                                String[] titleList = res.getStringArray(titlesResId);
                                String[] descriptionList = res.getStringArray(descriptionsResId);
                                String[] trackTypeList = res.getStringArray(trackTypesResId);
                                // The new playlist keeps the old playlist's id, name and metadata.
                                // Only its tracks come from the four parallel arrays.
                                builder.description = unexpandedPlaylist.description;
                                builder.category = unexpandedPlaylist.category;
                                builder.author = unexpandedPlaylist.author;
                                builder.imageUrl = unexpandedPlaylist.imageUrl;
                                playlist = builder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }
                    // A cancelled builder takes priority over any playlist it returned, so a
                    // cancelled expansion is never broadcast as expanded.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(INTENT_CATEGORY);
                            Radio24826_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inside the same onHandleIntent call, so the status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterAdding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist as it is now; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = Radio24826_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The loader is stored in a field so that cancel handling on the main thread can mark it
        // CANCELLED during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started. Example: timestamp 1000 and millis 86402000 give an age of 86401000,
                // which is more than 86400000, so the status is STALE. A timestamp later than
                // millis gives a negative age, which is also STALE.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing matches neither branch. The status
                // stays LOADING and the method returns null, and onHandleIntent then reports the
                // cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    // A non-positive max age disables the staleness check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename each give ERROR_SAVING without
        // touching the file system.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader in the shared field. While the status is SAVING,
            // onDestroy leaves it alone and does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set before the broadcast, so a receiver reading the status through
                    // readStatus sees the finished save.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(INTENT_CATEGORY);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
