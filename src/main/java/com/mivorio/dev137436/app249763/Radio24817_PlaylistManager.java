/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file through a loader,
 * rejects it when it is older than a maximum age, and keeps the result in a static field that
 * later requests share. An expand builds a new playlist from that static playlist plus
 * string-array resources, then may save it. Status is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static query helpers. Cancel is
 * handled in onStartCommand on the main thread by setting flags that the worker checks after
 * loading or expanding.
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

public class Radio24817_PlaylistManager extends IntentService
{
    /**
     * Also used unchanged as the SharedPreferences file name, and with suffixes as the base for
     * the action and broadcast names.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev137436.app249763.Radio24817.PlaylistManager";

    // Intent data
    static final String ACTION_LOAD = ACTION_PREFIX+".action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+".action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX+".action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX+".action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the age check off. createLoadIntent always sends 0, and a load
     * intent without this extra is treated as 86400000 ms, which is 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Loaded playlist
    private static Playlist loadedPlaylist;

    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Broadcast actions are this prefix plus ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED or PLAYLIST_SAVED.
     */
    static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX+".broadcast.";

    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile. setStatus mirrors it into preferences for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving: savePlaylist replaces it. onDestroy reads status
     * to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent. Nothing here clears it, so an expand handled later by the same
     * service instance returns early as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Treats EXPANDING as loading too, so callers see a busy state during both phases.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Radio24817_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio24817_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio24817_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
        {
            String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    // Constructor
    public Radio24817_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Radio24817_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Adds the trailing dot, so the result is also the leading part of every
        // ACTION_BROADCAST_PREFIX action.
        return ACTION_PREFIX+".";
    }

    // Static
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    // Create static intent
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24817_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the field before the preference, so this instance sees the new status even if the
     * preferences cannot be reached.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // store status, if possible
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously. This blocks only the worker thread, and it means
                // readStatus on another thread sees the new status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell a cancellation from an error. Filename
     * and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX+"ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a handle to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Destroy the IntentService

        // Set store loading state to cancelled so loading stops
        // If already saving, let the save finish
        if ((status != PlaylistStatus.SAVING) && (store != null))
        {
            // While status is SAVING the loader is left alone, so a save in progress finishes and
            // the file is not left half written. Otherwise a pending or running load is marked
            // cancelled.
            if (store.isPending() || store.isRunning())
            {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            // Stops an expansion still in progress, so a build does not run on after the service
            // is torn down.
            expander.cancel();
        }

        super.onDestroy();
    }

    // Intent handler
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Handle intent in a worker thread - called after onStartCommand()
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename check, so an empty name moves the status from LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Make sure filename looks plausible
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked before the null test, so a cancelled load is reported as
                    // CANCELLED_LOADING even when a playlist came back. The expander may be left
                    // over from an earlier expand in the same service instance.
                    if (cancelled || (store != null && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast a successful local intent.
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getLoadedPlaylist gets the new playlist.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // loadPlaylist may have set an error status
                        // Broadcast load error
                        Intent broadcastIntent = new Intent();
                        // The status extra gives the reason set by loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.setAction(ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a setLoadedPlaylist call during the build does not change which
                // playlist is expanded.
                Playlist currentPlaylist = loadedPlaylist;

                if (currentPlaylist != null)
                {
                    // Get extras
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist;

                    // A cancel that arrived before this request ends it here, before any resource
                    // is read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Kept in a field, not a local, so onStartCommand and onDestroy can
                            // cancel the build while it runs on this thread.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null)
                            {
                                // Build new Playlist from old using supplied file paths and titles
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                // The new playlist keeps the old ID, name and metadata. Only the
                                // tracks come from the resource arrays.
                                builder.description = currentPlaylist.description;
                                builder.category = currentPlaylist.category;
                                builder.author = currentPlaylist.author;
                                builder.imageUrl = currentPlaylist.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                  .build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                    // Detect cancellation during expansion
                    if ((expander != null) && expander.isCancelled())
                    {
                        // A cancel during addTracks or build is reported even if a playlist was
                        // produced, and that playlist is then discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static playlist is replaced and before
                        // receivers hear of the expansion.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save == true)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds at this moment. A null playlist
                // or a missing filename gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The cancel intent is still passed on and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel
                cancelled = true;
                if (store != null)
                {
                    // Marks the loader cancelled so isCancelled reports it once its load or save
                    // returns. This is done here even when the loader is saving.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. For a
     * cancelled load no status is set here; the caller checks for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // A cancelled load that has not failed returns null without setting a status, leaving
        // LOADING in place for onHandleIntent to replace.
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null)
        {
            try
            {
                // Read before the load, so time spent loading is not counted as age. For example,
                // with a timestamp of 1000, a now of 5000 and a maxAge of 3000, the delta is 4000,
                // which is more than 3000, so the result is STALE. A timestamp later than now
                // gives a negative delta and is also STALE.
                long nowMillis = System.currentTimeMillis();
                store.load(this, filename);
                if ((store.isCancelled() == false) && (store.hasFailed() == false))
                {
                    long deltaMillis = nowMillis - store.timestamp;
                    // Check if too old for use
                    if ((maxAge > 0) && ((deltaMillis < 0) || (deltaMillis > maxAge)))
                    {
                        // Too old to use - return null
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Loaded OK
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the fresh playlist before onHandleIntent stores it
                        // or sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it. A
                // missing file is reported as NOT_FOUND, not as a general error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException all lead to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        boolean savedOK = false;

        if ((playlistToSave != null) && (filename != null) && (!("".equals(filename))))
        {
            setStatus(PlaylistStatus.SAVING);
            // Create a store for the playlist to save
            store = new Playlist.PlaylistLoader(playlistToSave);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    savedOK = true;

                    // Broadcast playlist saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached for rejected inputs as well as for IOException, because savedOK is set only
        // after the save call returns.
        if (!savedOK)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
