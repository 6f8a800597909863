/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. The
 * intent action picks the branch in onHandleIntent, and results go out as local broadcasts. Each
 * stage is recorded by setStatus, both in a volatile field and in private shared preferences, so
 * the static status queries can read it from any context. The playlist is kept in a static field
 * that load and expand write and that expand and save read, so those two need a prior load or
 * setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread by setting
 * flags that the worker checks after loading and around building.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app249763.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app249763.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app249763.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24822_PlaylistManager extends IntentService {

    /**
     * Reads the value setStatus last wrote to the same preferences file and returns UNKNOWN when
     * none is stored. A stored string that is not a PlaylistStatus constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve status from shared preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24822.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * The status lives in preferences, so this reports the last written value even after the
     * service instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX, which lacks the
     * "Radio24822." segment, so receivers must use these exact keys.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app249763.Radio24822.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.";

    /**
     * Broadcast intents
     */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * All of these go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Actions
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Matched in onHandleIntent, except ACTION_CANCEL, which takes effect in onStartCommand.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Intent extras
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Created in onCreate, so it is set before any intent is handled.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields so a cancel or onDestroy can reach the loader or builder that the worker is
     * using.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * A max age of 0 makes the maxAgeMillisecs > 0 test in loadPlaylistFile false, so the file's
     * age is not checked and any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24822_PlaylistManager.class);

        // Add extras to the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Creates an IntentService.
     */
    public Radio24822_PlaylistManager() {
        super("Radio24822_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Just add this flag to help ensure the loader stops, if possible...
                cancelled = true;

                if (loader != null) {
                    // ... and add a flag to the loader to also stop its loading
                    loader.state = LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // Cancel intents still go to super, which queues them, and onHandleIntent then does
        // nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, so destroying the service does not flag a save in
        // progress as cancelled, but a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    // Add a flag to the loader to also stop its loading or saving
                    loader.state = LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the file into a playlist object
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // See if the playlist file is fresh enough to be used
                Playlist newPlaylist = null;
                newPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);

                // CANCELLED_LOADING replaces whatever status loadPlaylistFile set, and the error
                // broadcast carries the filename only.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                    // Loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only after a load that ends with
                            // status FRESH.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Report the status and the filename
                        Intent broadcastIntent = new Intent();
                        // The status extra lets a receiver tell outcomes such as STALE, NOT_FOUND
                        // and ERROR_LOADING apart.
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // An omitted id reads as 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras are needed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename)
                            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            : false;
                    // This is checked before any resources are read, so a cancel that arrived
                    // earlier skips building.
                    if (cancelled) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Convert to a new playlist object
                            builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata comes from the current playlist, and only the tracks
                                // come from the resource arrays.
                                builder.name = currentPlaylist.name;
                                builder.description = currentPlaylist.description;
                                builder.album = currentPlaylist.album;
                                builder.source = currentPlaylist.source;

                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // After a cancel, the built playlist is dropped even if build returned one,
                    // and the shared playlist is left unchanged.
                    if (builder != null && builder.isCancelled()) {
                        // Expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio24822_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }

                        // Runs synchronously on this worker thread, moving the status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or set, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared playlist. If it is null, savePlaylist reports ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. The preferences name must match
     * getStatus, and commit writes synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        // Store status in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24822.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", s.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the status before calling this. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The age is now minus loader.timestamp. With a max age of 86400000 and a file stamped
     * 90000000 ms before now, timePassed exceeds the max age, so the status becomes STALE and the
     * result is null. A negative timePassed, from a timestamp later than now, is treated the same
     * way.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist newPlaylist = null;
        try {
            // Now is taken before load runs, so time spent loading does not add to the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel without a failure returns null and leaves the status at LOADING, and
            // onHandleIntent then sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            long timePassed = now - loader.timestamp;
            if (maxAgeMillisecs > 0 && (timePassed < 0 || timePassed > maxAgeMillisecs)) {
                // Cache file needs to be updated
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            // The playlist is only built after the age check passes, so a stale file is never
            // turned into a playlist.
            newPlaylist = loader.getPlaylist(this);            // Read only if the file is fresh
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Null playlist, null filename and empty filename each end with ERROR_SAVING and an error
     * broadcast before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel flags this saving loader, while onDestroy
        // skips it during SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcast.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Lets other code supply the playlist that expand and save read without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Static, so it outlives each service instance and is shared by everything in the process.
     */
    private static Playlist currentPlaylist;
}
