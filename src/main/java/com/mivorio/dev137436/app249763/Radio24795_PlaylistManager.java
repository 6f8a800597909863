/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome through local broadcasts carrying filename,
 * playlist id or status extras. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so static helpers such as getStatus and isLoadingOrExpanding can
 * read progress without a service instance. The playlist that was loaded or expanded lives in a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read that
 * field, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, and it flags whichever loader or builder is working.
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

public class Radio24795_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast constant below starts with this
     * string, but the extra keys use a prefix without the Radio24795 segment and do not.
     */
    public static final String ACTION_ = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_CANCEL_ = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_ = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_ = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_ = "com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND write it on success,
     * setCurrentPlaylist writes it from outside, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, which is why it is volatile; the code here only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running builder so that onStartCommand and onDestroy, on the main thread, can
     * cancel it while the worker thread is still building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value persisted by setStatus; broadcasts copy its name into EXTRA_STATUS,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio24795_PlaylistManager() {
        super("Radio24795_PlaylistManager");
    }

    /**
     * A max age of 0 passes loadPlaylist's age check for any stored timestamp, unlike the 86400000
     * ms default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.LOAD", null, context, Radio24795_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the load is cancelled, fails, throws or finds the stored copy too old, and
     * sets a distinct status for each of these cases except cancellation. Example: with
     * maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds the limit and the
     * status becomes STALE; a timestamp later than now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load runs, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees loader.isCancelled and
                // records CANCELLED_LOADING instead.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long age = now - this.loader.timestamp;
                        // A non-positive maximum age accepts the stored playlist regardless of its age.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            result = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist before onHandleIntent assigns
                            // currentPlaylist and sends the LOADED broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
     * valueOf throws IllegalArgumentException for any string that is not a constant name, and
     * setStatus only writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper appContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one in setStatus, or readers would never see
        // the written status.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
     * IOException, the status ends as ERROR_SAVING and an error broadcast carries the filename. On
     * success the status is SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Status is SAVING before this loader is stored, which is what keeps onDestroy from
            // cancelling a save in progress.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
                // Leaves before the error lines below, which only the rejected-input and
                // IOException paths reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply so the value is on disk before the next step runs, and a
     * getStatus call from another component sees it straight away; the blocking write happens on
     * the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called first for receivers to learn
     * which failure occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper appContext) {
        return getStatus(appContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it goes false as soon as a job moves on, for example from
     * LOADING to FRESH or STALE.
     */
    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = getStatus(appContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, since every broadcast in this class goes
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Proceeds only when the status is not SAVING and a loader exists, so a save is left to
        // finish while a pending or running load is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as CANCEL arrived is dropped and currentPlaylist is left
                    // unchanged.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Assigned before the broadcast is sent so that receivers calling
                            // getCurrentPlaylist already get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which lets receivers tell a stale copy from
                        // a missing file.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedBroadcast);
                    }
                }
            } else if (ACTION_EXPAND_.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Radio24795_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String newId = currentPlaylist.id;
                    Resources resources = null;
                    playlist = null;
                    // Each of the four ids must name a string array resource; 0, the default when
                    // an extra is missing, makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and filename is not the empty string; a
                    // missing filename with the flag set still gives true, and savePlaylist then
                    // rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? false : true;
                    if (!this.cancelled) {
                        if (currentPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The builder keeps the id, name, description, author, album and
                                // image URL of the current playlist, so only the track list comes
                                // from resources.
                                this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                if (this.expander != null) {
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.author = currentPlaylist.author;
                                    this.expander.album = currentPlaylist.album;
                                    this.expander.imageUrl = currentPlaylist.imageUrl;
                                    playlist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    // A builder cancelled by CANCEL or onDestroy during build leads to
                    // CANCELLED_EXPANDING even if build returned a playlist, and the old playlist
                    // stays current.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is told with the built playlist.
                            // The static field switches to the built playlist just after.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // Assigned before the broadcast is sent, matching the LOAD path,
                                // so receivers read the expanded playlist.
                                Radio24795_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each of
                            // which has its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // newId was taken from the playlist before building, so the error
                            // still names the playlist that failed to expand.
                            broadcastError(null, newId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_.equals(action)) {
                // Saves the static playlist to the requested file; a null playlist or an empty or
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
