/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread. Each step writes a PlaylistStatus both to a
 * field and to shared preferences under STATUS, so other components can poll it through
 * readStatus. Results go out as local broadcasts. The static currentPlaylist links the requests: a
 * successful load or expand replaces it, and expand and save read it. An expand or save therefore
 * needs a prior load, or a setCurrentPlaylist call, to have anything to work on.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio24818_PlaylistManager extends IntentService {
    //region Private Constants
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.LOAD";
    /**
     * An expand request reads the four resource-id extras, plus optional FILENAME_EXTRA and
     * SAVE_AFTER_EXPANDING_EXTRA.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.SAVE";
    /**
     * onStartCommand acts on a cancel request before it is queued. When its turn comes,
     * onHandleIntent matches none of its branches and does nothing.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.CANCEL";
    //endregion

    //region Public Constants
    public static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager";

    /**
     * Preference key holding status.name(); readStatus turns it back into an enum with valueOf.
     */
    public static final String STATUS = "STATUS";

    public static final String FILENAME_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent a load uses 86400000 ms (24 hours). createLoadIntent sets it to 0,
     * which turns off the age check.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * It only matters when the expand succeeds. A null FILENAME_EXTRA passes the empty-string
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each of these four extras is a string-array resource id, read with a default of 0.
     */
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries FILENAME_EXTRA and PLAYLIST_ID_EXTRA; currentPlaylist has already been set when it
     * is sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries STATUS_EXTRA, explaining why no playlist was returned, and FILENAME_EXTRA.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries STATUS_EXTRA. FILENAME_EXTRA and PLAYLIST_ID_EXTRA are added only when known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.ERROR";
    //endregion

    //region Static Attributes
    private static Playlist currentPlaylist;
    //endregion

    //region Attributes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing here clears it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader, which may be a loading one or a saving one, so that cancel and
     * onDestroy can reach whichever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
    //endregion

    //region Constructors and Initialization
    public Radio24818_PlaylistManager() {
        // The name is used for the worker thread.
        super("Radio24818_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request is handled, so every method that broadcasts can use
        // this field.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }
    //endregion

    //region Static Methods - For Use by Other Classes
    /**
     * Creates an intent to load a playlist from disk.
     *
     * @param context Used to construct the Intent
     * @param filename Name of the file containing the playlist
     * @return An intent that can be used to send a load request to the service.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Radio24818_PlaylistManager.class );
        intent.putExtra( FILENAME_EXTRA, filename );
        // 0 fails the maxAge > 0 test in loadPlaylist, so a file of any age is accepted.
        intent.putExtra( MAX_AGE_MILLISECS_EXTRA, 0L );

        return intent;
    }

    /**
     * Shared by all instances and replaced by load and expand results, so a playlist set here
     * lasts only until the next successful load or expand.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio24818_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from setStatus, so they
     * are names of enum constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( STATUS ) )
            status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return( status );
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context );

        return( status == PlaylistStatus.EXPANDING );
    }

    /**
     * Like the predicates on either side, this reads the persisted status, not an instance field,
     * so it works without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus( context );

        return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );

        return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Returns PREFS_NAME with a trailing dot, which is not the file name that setStatus and
     * readStatus open.
     */
    public static String getPrefsName() {
        return( PREFS_NAME + "." );
    }
    //endregion

    //region Instance Methods - For Use Only by This Class
        //region Methods for Saving and Loading Playlist from Disk
    private Playlist loadPlaylist(String filename, long maxAge ) {
        // Returns a playlist only when the load succeeds and passes the age check. Every other
        // outcome returns null, and the status records why.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                // A cancelled load returns null without setting a status, so the status stays
                // LOADING until the caller changes it. A failed load sets ERROR_LOADING.
                if( !loader.isCancelled() && !loader.hasFailed() ) {
                    // A positive max age rejects playlists that are older (or dated in the future)
                    long age = now - loader.timestamp;
                    // Example: maxAge is 86400000 and the file's timestamp is 90000000 ms before
                    // now, so age is 90000000, which exceeds maxAge; the status becomes STALE and
                    // null is returned.
                    if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        result = loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded( result );
                    }
                } else if( loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return( result );
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast. Only a completed save sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        boolean saved = false;

        if( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );

            // The field now points to the saving loader. onDestroy leaves it alone while status is
            // SAVING, so destroying the service does not cancel the save.
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader != null ) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    saved = true;
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }

        if( saved ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( FILENAME_EXTRA, filename );
            broadcaster.sendBroadcast( broadcastIntent );
        } else {
            // The status is set first because broadcastError reads the status field into
            // STATUS_EXTRA.
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    //endregion

    private void setStatus(PlaylistStatus status) {
        // The field is written first; broadcastError and onDestroy read it directly instead of the
        // preferences.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( STATUS, status.name() );
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus before this, since the status sent is whatever the field holds.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( STATUS_EXTRA, status.name() );
        if( filename != null )
            broadcastIntent.putExtra( FILENAME_EXTRA, filename );
        if( playlistId != null )
            broadcastIntent.putExtra( PLAYLIST_ID_EXTRA, playlistId );
        broadcaster.sendBroadcast( broadcastIntent );
    }
    //endregion

    //region Overridden Lifecycle Methods

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a loader or builder that is running on the
        // worker thread. It does not wait behind that request in the queue.
        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) ) {
                cancelled = true;
                if( loader != null ) {
                    // The loader is flagged through its state field; loadPlaylist and
                    // onHandleIntent check it with isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( expander != null )
                    expander.cancel();
                stopSelf();
            }
        }

        // Every intent, cancel requests included, is still passed on, so the superclass queues it
        // for onHandleIntent.
        return( super.onStartCommand( intent, flags, startId ) );
    }

    @Override
    public void onDestroy() {
        // A saving loader is excluded, so a save is not cancelled when the service is destroyed.
        if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) ) {
                // LOADING is persisted before the filename is checked, so pollers see the load
                // even when it fails at once.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( FILENAME_EXTRA );
                long maxAge = intent.getLongExtra( MAX_AGE_MILLISECS_EXTRA, 86400000L );

                if( filename != null && !"".equals( filename ) ) {
                    Playlist playlist = loadPlaylist( filename, maxAge );
                    // Cancellation is tested before the null check, so a cancelled load reports
                    // CANCELLED_LOADING, not NOT_LOADED. A builder cancelled during an earlier
                    // expand also counts here.
                    if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if( playlist != null ) {
                        if( playlist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist changes only on a successful load; a failed, stale
                            // or cancelled load leaves it as it was.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( FILENAME_EXTRA, filename );
                            broadcastIntent.putExtra( PLAYLIST_ID_EXTRA, playlist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status here usually comes from loadPlaylist, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra( STATUS_EXTRA, status.name() );
                        broadcastIntent.putExtra( FILENAME_EXTRA, filename );
                        broadcaster.sendBroadcast( broadcastIntent );
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // The current playlist is read once into a local, so a setCurrentPlaylist call
                // during the build does not change the source.
                final Playlist collapsed = currentPlaylist;
                Playlist expanded = null;
                if( collapsed != null ) {
                    String collapsedId = collapsed.id;
                    int filesResId = intent.getIntExtra( FILES_RES_ID_EXTRA, 0 );
                    int titlesResId = intent.getIntExtra( TITLES_RES_ID_EXTRA, 0 );
                    int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
                    int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA, 0 );
                    String filename = intent.getStringExtra( FILENAME_EXTRA );
                    // Example: filename "list" with the flag true gives save = true; filename ""
                    // gives false whatever the flag says.
                    boolean save = !"".equals( filename ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false );

                    // A cancel that arrived before the build starts skips the build entirely.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, collapsed.id );
                    } else if( collapsed != null ) {
                        Resources res = getResources();
                        if( res != null ) {
                            // The builder starts from the collapsed playlist's id and name, and
                            // the other metadata is copied onto it below.
                            expander = new Playlist.PlaylistBuilder( collapsed.id, collapsed.name );
                            if( expander != null ) {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );
                                expander.description = collapsed.description;
                                expander.album = collapsed.album;
                                expander.author = collapsed.author;
                                expander.imageUrl = collapsed.imageUrl;
                                // The four arrays are passed to addTracks together, and build
                                // returns the expanded playlist.
                                expanded = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    if( cancelled ) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if( ( expander != null && expander.isCancelled() ) ) {
                        // The builder was cancelled during the build, either by a cancel request
                        // or by onDestroy.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, collapsedId );
                    } else if( expanded != null ) {
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced before the broadcast is sent.
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded( expanded );
                        if( expanded != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Receivers that call getCurrentPlaylist on this broadcast get the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra( PLAYLIST_ID_EXTRA, expanded.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                        if( save ) {
                            // Saving goes after the expand broadcast. It then moves the persisted
                            // status through SAVING to SAVED or ERROR_SAVING, replacing EXPANDED.
                            savePlaylist( expanded, filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, collapsedId );
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if( ACTION_SAVE.equals( action ) ) {
                // Saves whatever currentPlaylist holds at this moment, collapsed or expanded. A
                // null playlist or filename ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra( FILENAME_EXTRA );
                savePlaylist( playlist, filename );
            }
        }
    }
    //endregion
}
