/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * handling queued intents one at a time. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll progress through the static isLoading,
 * isExpanding and getStatus helpers. LOAD reads a file through Playlist.PlaylistLoader, rejects it
 * if too old, and publishes it in the static loadedPlaylist. EXPAND rebuilds that playlist with
 * tracks from four string-array resources and may chain a save, and SAVE writes it to a file.
 * Outcomes go out as local broadcasts, while CANCEL is caught on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks.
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

public class Radio24824_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_PREFIX = "com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.action.";
	/**
	 * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead, before
	 * it reaches the queue.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	// Extra Info passed in to startService() 
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
	/**
	 * A missing extra means one day; zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio24824.PlaylistManager";
	public static final String PREFSKEY_PREFIX = "com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.";
	public static final String PREFSKEY_STATUS = "STATUS";
	// Broadcasts
	public static final String BCAST_PREFIX = "com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BCAST_NS_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_NS_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_NS_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_NS_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_NS_ERROR = BCAST_PREFIX + "ERROR";

	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Private vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;
    
    // Playlist last loaded or expanded, shared across service instances
    private static Playlist loadedPlaylist;
    
    public Radio24824_PlaylistManager() {
        super("Radio24824_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio24824_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * Cancel leaves the status unchanged; the other cases record why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
        	try {
            	// Taken before loading so the time spent reading does not count toward the
            	// playlist's age.
            	long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                	if (this.loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                } else {
                	long age = now - this.loader.timestamp;
                	// Example with the one-day default: a timestamp 25 hours old gives age
                	// 90000000 > 86400000, so STALE; a timestamp in the future gives a negative
                	// age and is also STALE.
                	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    	setStatus(PlaylistStatus.STALE);
                    	return playlist;
                	}                	
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent publishes it in
                // loadedPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException eDoesNotExist) {
    			// Normal case when playlist does not yet exist
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance even after the
     * service has stopped, and UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
        	if (prefs.contains(PREFSKEY_STATUS)) {
            	String storedStatus = prefs.getString(PREFSKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            	status = PlaylistStatus.valueOf(storedStatus);        			
        	}
    	}
    	return status;
    }
    
    public static String getPrefsKeyPrefix() {
		return PREFSKEY_PREFIX;
	}

    /**
     * Lets other code seed the playlist that EXPAND and SAVE operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	Radio24824_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise saves
     * through a loader wrapping the playlist, broadcasting SAVED on success and falling through to
     * ERROR_SAVING plus an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the field so cancellation can reach it, though onDestroy leaves the loader
        	// alone while the status is SAVING.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that playlist has been saved.
					final Intent i = new Intent();
					i.setAction(BCAST_NS_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(i);
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}        		
        	} else {
        		return;
        	}
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
    
    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREFSKEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistId) {
    	final Intent i = new Intent();
    	i.setAction(BCAST_NS_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which stage failed from the status name, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getLoadedPlaylist() {
    	return Radio24824_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Radio24824_PlaylistManager.getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = Radio24824_PlaylistManager.getStatus(context);
    	// EXPANDING counts as loading too, so callers treat an expand in progress as the playlist
    	// not yet being ready.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = Radio24824_PlaylistManager.getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is allowed to finish; only a pending or running load is marked
    	// cancelled.
    	if (this.status != PlaylistStatus.SAVING) {
    		if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
    		this.expander.cancel();
		super.onDestroy();
    }


	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Intents from createLoadIntent carry 0, so they skip the age check.
    		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
    			return;
    		}
    		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    		// Checked after loading because a CANCEL may arrive on the main thread while load()
    		// runs.
    		if (this.cancelled ||
    				(this.loader != null && this.loader.isCancelled()) ||
    				(this.expander != null && this.expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		if (playlist != null) {
    			if (playlist != null) {
    				// Broadcast that new playlist has been loaded.
    				final Intent i = new Intent();
    				i.setAction(BCAST_NS_PLAYLIST_LOADED);
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    				// Published before broadcasting so a receiver calling getLoadedPlaylist gets
    				// this playlist.
    				Radio24824_PlaylistManager.loadedPlaylist = playlist;
    				i.putExtra(EXTRA_FILENAME, filename);
    				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				this.broadcastManager.sendBroadcast(i);
    			}
    		} else {
    			// Broadcast that playlist still needs to be loaded. 
    			final Intent i = new Intent();
    			i.setAction(BCAST_NS_PLAYLIST_NOT_LOADED);
    			i.addCategory(Intent.CATEGORY_DEFAULT);
    			// Carries NOT_FOUND, STALE or ERROR_LOADING as set inside loadPlaylist, telling
    			// receivers why nothing was loaded.
    			i.putExtra(EXTRA_STATUS, this.status.name());
    			i.putExtra(EXTRA_FILENAME, filename);
    			this.broadcastManager.sendBroadcast(i);
    			return;
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// A local copy, so the work below uses one playlist even if setLoadedPlaylist replaces
    		// the static field meanwhile.
    		final Playlist loadedPlaylist = Radio24824_PlaylistManager.loadedPlaylist;
    		if (loadedPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
    		}
    		// All four resource ids are expected; each array is read by index into the builder,
    		// which takes the matching file, title, description and track type.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// An empty filename disables the follow-up save; a null filename does not, and
    		// savePlaylist then reports ERROR_SAVING.
    		final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist playlist = null;
    		if (this.cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, loadedPlaylist.id);
    			return;
    		} else if (loadedPlaylist != null) {
    			final Resources resources = getResources();
    			if (resources != null) {
    				// The expanded playlist keeps the id and name of the loaded one, and the
    				// metadata lines below copy the rest.
    				this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
    				if (this.expander != null) {
    					String[] filesList = resources.getStringArray(filesResId);
    					String[] titlesList = resources.getStringArray(titlesResId);
    					String[] descriptionsList = resources.getStringArray(descriptionsResId);
    					String[] trackTypesList = resources.getStringArray(trackTypesResId);
    					this.expander.description = loadedPlaylist.description;
    					this.expander.author = loadedPlaylist.author;
    					this.expander.imageUrl = loadedPlaylist.imageUrl;
    					this.expander.link = loadedPlaylist.link;
    					playlist = this.expander.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
    				}
    			}
    		}
    		// onStartCommand may cancel the builder while addTracks or build runs, so its state is
    		// checked after building.
    		if (this.expander != null && this.expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, loadedPlaylist.id);
    			return;
    		}
    		if (playlist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService receives the newly built, expanded playlist.
    			AudioService.onPlaylistExpanded(playlist);
        		if (playlist != null) {
        			// Broadcast that playlist has been expanded.
        			final Intent i = new Intent();
        			i.setAction(BCAST_NS_PLAYLIST_EXPANDED);
        			i.addCategory(Intent.CATEGORY_DEFAULT);
        			// The expanded playlist replaces the loaded one, so a later SAVE writes the
        			// expanded version.
        			Radio24824_PlaylistManager.loadedPlaylist = playlist;
    				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				this.broadcastManager.sendBroadcast(i);
        		}
    			if (saveAfter) {
    				// Runs in the same intent, so the status goes EXPANDED, then SAVING, then
    				// SAVED or ERROR_SAVING.
    				savePlaylist(playlist, filename);
    			}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, loadedPlaylist.id);
    		}
    	} else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		final Playlist loadedPlaylist = Radio24824_PlaylistManager.loadedPlaylist;
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// A null loadedPlaylist, meaning nothing was loaded or expanded yet, ends in
    		// ERROR_SAVING.
    		savePlaylist(loadedPlaylist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread as soon as CANCEL arrives, not after earlier queued intents.
			// The flag stays set for this instance, so LOAD and EXPAND intents still queued also
			// report cancellation.
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// Stopping the service runs onDestroy, which cancels any pending or running loader or
			// expander.
			stopSelf();
		}
		// The CANCEL intent still goes onto the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
