/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request is acted on at once on the main thread in onStartCommand. Load reads a
 * saved playlist through Playlist.PlaylistLoader and checks its age. Expand builds a new playlist
 * from string-array resources on top of the current one, and save writes the current or newly
 * expanded playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static helpers read. Results go out as local broadcasts, and a
 * loaded or expanded playlist becomes the static current playlist shared with AudioService and
 * callers.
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

public class Radio24800_PlaylistManager extends IntentService
{
    /**
     * The fields below are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; it is set when a load or expand broadcast
     * carries a playlist, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;


    public Radio24800_PlaylistManager()
    {
        super("Radio24800_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, because every result and error is sent through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A busy loader is cancelled, but never while saving.
        boolean canCancelLoader = (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()));
        if (canCancelLoader) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand already running on the worker thread instead of waiting behind it.
        if(intent != null && Radio24800_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which again cancels any loader or builder
            // still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null) return;

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action))
        {
            handleLoadPlaylist(intent);
        }
        else if(ACTION_EXPAND.equals(action))
        {
            handleExpandPlaylist(intent);
        }
        else if(ACTION_SAVE.equals(action))
        {
            handleSavePlaylist(intent);
        }
        else if(ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand().
        }
    }


    private void handleLoadPlaylist(Intent intent)
    {
        setStatus(PlaylistStatus.LOADING);

        final String fileName = intent.getStringExtra(EXTRA_FILENAME);

        // cacheWindow is the maximum age of the saved playlist. If zero or less, a saved playlist of any age is used.
        long cacheWindow = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A missing or empty name ends with ERROR_LOADING; broadcastError adds the name only when
        // it is not null, so an empty string is still sent.
        if(fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
        }
        else
        {
            final Playlist playlist = loadPlaylist(fileName, cacheWindow);

            // Cancellation takes precedence even when a playlist was loaded. A builder left
            // cancelled by an earlier expand also counts, since the field keeps its last value.
            if(cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            else if(playlist != null)
            {
                // createBroadcastIntent also makes this playlist the current one.
                Intent broadcast = createBroadcastIntent(BROADCAST_PLAYLIST_LOADED, playlist);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
            else
            {
                // playlist is null here, so no id is added and the current playlist stays as it
                // was; the status extra gives the reason, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcast = createBroadcastIntent(BROADCAST_PLAYLIST_NOT_LOADED, playlist);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }


    private void handleExpandPlaylist(Intent intent)
    {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so that a later change to the static field cannot mix two
        // playlists within one expand.
        final Playlist sourcePlaylist = currentPlaylist;

        if(sourcePlaylist == null)
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        Playlist playlist = null;

        String loadedPlaylistId = sourcePlaylist.id;

        // Each id must name a string-array resource; with the default 0, getStringArray throws
        // Resources.NotFoundException.
        int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // "".equals(null) is false, so a missing file name still passes this test; savePlaylist
        // then rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        // Only a cancel requested before this point is caught here; a cancel during building is
        // detected through the builder below.
        if(cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
        }
        else
        {
            Resources res = getResources();

            if(res != null)
            {
                // Kept in the field so a cancel request or onDestroy can stop it while addTracks
                // and build run.
                playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                if(playlistExpander != null)
                {
                    String[] filesArray = res.getStringArray(files);
                    String[] titlesArray = res.getStringArray(titles);
                    String[] descriptionsArray = res.getStringArray(descriptions);
                    String[] trackTypesArray = res.getStringArray(trackTypes);
                    playlistExpander.name = sourcePlaylist.name;
                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.link = sourcePlaylist.link;
                    playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                               .build();
                }
            }
        }

        if(playlistExpander != null && playlistExpander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
        }
        else if(playlist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist.
            AudioService.onPlaylistExpanded(playlist);

            if(playlist != null)
            {
                // Sending this broadcast makes the expanded playlist the current one, which a
                // later save request then writes.
                Intent broadcast = createBroadcastIntent(BROADCAST_PLAYLIST_EXPANDED, playlist);
                broadcastManager.sendBroadcast(broadcast);
            }

            // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding) savePlaylist(playlist, saveFilename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
        }
    }


    private void handleSavePlaylist(Intent intent)
    {
        setStatus(PlaylistStatus.SAVING);

        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Writes whichever playlist is current, whether it came from a load, an expand or
        // setCurrentPlaylist; with none, the save ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, saveFilename);
    }


    /**
     * Sends exactly one outcome: PLAYLIST_SAVED with the file name, or an error carrying
     * ERROR_SAVING. A null playlist or a null or empty name skips the write and goes straight to
     * the error.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
           boolean saved = false;

           if(playlist != null && saveFilename != null && !"".equals(saveFilename))
           {
               setStatus(PlaylistStatus.SAVING);
               // Stored in the shared field while it writes, and because the status is SAVING,
               // onDestroy leaves this loader running.
               playlistLoader = new Playlist.PlaylistLoader(playlist);

               if (playlistLoader == null)
               {
                   return;
               }

               try
               {
                   playlistLoader.save(this, saveFilename);
                   saved = true;
               }
               catch (IOException e)
               {
                   e.printStackTrace();
               }
           }

           if(saved)
           {
               setStatus(PlaylistStatus.SAVED);

               // Passing null leaves the current playlist unchanged and adds no playlist id.
               Intent broadcast = createBroadcastIntent(BROADCAST_PLAYLIST_SAVED, null);
               broadcast.putExtra(EXTRA_FILENAME, saveFilename);
               broadcastManager.sendBroadcast(broadcast);
           }
           else
           {
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(saveFilename, null);
           }
    }


    /**
     * Returns the loaded playlist, or null with the reason left in status. For example, with
     * maxCacheAgeMillisecs 86400000 (one day) and a saved timestamp 90000000 ms before the load
     * started, elapsedMillis is 90000000, which exceeds the window, so the status becomes STALE
     * and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxCacheAgeMillisecs)
    {
        Playlist playlist = null;
        // Stored in the field before load starts so a cancel on the main thread can mark it
        // CANCELLED mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null)
        {
            try
            {
                long loadStartedAt = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                // A cancelled or failed loader yields null. A failed one sets ERROR_LOADING, and a
                // cancelled one is reported by the caller.
                if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // A negative value means the saved timestamp lies after the load started; when a
                // window is set, this also counts as stale.
                long elapsedMillis = loadStartedAt - playlistLoader.timestamp;
                if(maxCacheAgeMillisecs > 0 && (elapsedMillis < 0 || elapsedMillis > maxCacheAgeMillisecs))
                {
                    // The saved playlist is older than maxCacheAgeMillisecs, so don't use it.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before the caller checks for cancellation, so it
                // receives the playlist even if the load is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch(FileNotFoundException e)
            {
                // A missing file gets its own status so a receiver can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    // Creates a broadcast intent; a given playlist becomes the current one and its id is added.
    private Intent createBroadcastIntent(String action, Playlist playlist)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if(playlist != null)
        {
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        return broadcast;
    }


    private void broadcastError(String saveFilename, String loadedPlaylistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // status holds the value set just before each call, which tells the receiver which step
        // failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if(saveFilename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, saveFilename);
        }

        if(loadedPlaylistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * commit returns only after the write, so a getStatus call from another component made right
     * after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }


    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);

        if(prefs != null && prefs.contains("STATUS"))
        {
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * The action and broadcast constants below all begin with this prefix; the extra keys use a
     * shorter prefix without Radio24800 and do not.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.";
    }


    /**
     * Names the preferences file holding the STATUS key that setStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio24800_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns the age check off for this request; a load intent built without this
        // extra would get the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance and may report a status left by an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Replaces the playlist that the next expand builds on and the next save request writes.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


}
