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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is also written to shared preferences, so readStatus can report it without binding to the
 * service. CANCEL is caught in onStartCommand so it can interrupt the running action.
 */
public class Radio24804_PlaylistManager extends IntentService
{
	//<editor-fold defaultstate="collapsed" desc="Constants">
	private static final String PREFIX = "com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.";

	/** Name of the shared preferences that hold the last status.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app249763.Radio24804.PlaylistManager";

	/** Common prefix for intent actions.
	 */
	private static final String ACTION_PREFIX = PREFIX + "action.";

	/** Common prefix for any extras attached to intent actions.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";

	/** Common prefix for intent broadcasts.
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	/** Load the playlist object from storage location.
	 *  The result is broadcast back to the app.
	 */
	public static final String ACTION_LOAD	=
			ACTION_PREFIX + "LOAD";

	/** Expand the last playlist object into tracks, using the string array
	 *	resources given in the extras.  This operation may continue for some
	 *	period of time.
	 */
	public static final String ACTION_EXPAND	=
			ACTION_PREFIX + "EXPAND";

	/** Save the playlist object to storage location.
	 */
	public static final String ACTION_SAVE		=
			ACTION_PREFIX + "SAVE";

    /** Cancel any loading or expanding in progress.
     */
    public static final String ACTION_CANCEL	=
            ACTION_PREFIX + "CANCEL";

	/** The file name of the saved playlist.
	 */
	public static final String EXTRA_FILENAME		=		EXTRA_PREFIX + "FILENAME";
	
	/** If set when ACTION_LOAD is called, then only load the playlist if its
	 *	age is less than or equal to the specified millisecs.  A value of zero
	 *	or less loads the playlist regardless of its age.
	 *	(Default is one day.)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS	=	EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** If set when ACTION_EXPAND is called, then also save the expanded playlist to EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING	=	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Required when ACTION_EXPAND is called.  Specify the resource id of a string
	 * array of the files for each track.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/** Required when ACTION_EXPAND is called.  Specify the resource id of a string 
	 * array of titles for each track.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/** Required when ACTION_EXPAND is called.  Specify the resource id of a string
	 *  array of descriptions for each track.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/** Required when ACTION_EXPAND is called.  Specify the resource id of a string
	 *  array of track types for each track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** The name of the current status, sent with error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** The id of the playlist that a broadcast refers to.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**	Broadcast when an action fails or is cancelled.  The status is
	 *  provided through EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**	Broadcast a message to indicate that a playlist has been successfully
	 *	expanded.
	 *	The intent supplies extra params identifying the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED	=
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** The intent supplies extra params identifying the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED	=
			Radio24804_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**	Broadcast a message to indicate that a playlist has been successfully
	 *	saved.
	 *	The intent supplies extra params identifying the playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED		= 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**	Broadcast when no playlist was loaded.  The status is provided
	 *  through EXTRA_STATUS.
	 */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Data Members">
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Never reset, so once CANCEL arrives every later LOAD or EXPAND handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;
	/** Used to broadcast messages back to the app. */
	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Static Methods">
	static Intent createLoadIntent (Context context, String filename) {
		final Intent intent = 
			new Intent(ACTION_LOAD, null, context, Radio24804_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check, overriding the one-day default used when this extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/** Get the status of the last playlist action assuming the status was
	 *	saved to storage.
	 *	@param context used to read the status
	 *	@return the status
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				final String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored text must be the name of a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				ret = PlaylistStatus.valueOf(value);
			}
		}
		return ret;
	}
	
	public static String getPrefix () {
		return PREFIX;
	}

	/**
	 * Static, so the playlist is shared by every service instance and the rest of the app for as
	 * long as the process lives.
	 */
	static void setLastPlaylist (Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist () {
		return lastPlaylist;
	}

	/**
	 * Reads the persisted status, so a LOADING or EXPANDING value stays until the next setStatus,
	 * even if the work that set it has stopped.
	 */
	static boolean isExpanding (ContextWrapper context) {
		boolean ret = readStatus(context) == PlaylistStatus.EXPANDING;
		return ret;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		boolean ret = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return ret;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		boolean ret = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return ret;
	}

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Public Methods">
	public Radio24804_PlaylistManager () {
		// IntentService uses this name for its worker thread.
		super("Radio24804_PlaylistManager");
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Private Methods">
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist ret = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try{
				// Read before the header so that a slow read does not count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// The timestamp must be in epoch milliseconds. With the one-day limit of
					// 86400000, a header written 2 hours ago (age 7200000) loads. A timestamp in
					// the future gives a negative age and is treated as STALE.
					final long age = now - store.timestamp;
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						ret = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
					} else 
						setStatus(PlaylistStatus.STALE);
				} else if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Must follow the FileNotFoundException catch, because that exception is a
				// subclass of IOException.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist means nothing has been loaded or expanded yet. The error broadcast still
		// carries whatever file name was given.
		if (playlist == null || filename == null	|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio24804_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}


	private void setStatus (PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="Extended IntentService Methods">
	// Called on app UI thread
	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// The loader is left running while status is SAVING. Only loading work is cancelled here.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	// Called on IntentService background thread
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The string extra is the file name of the saved playlist.
				// The long extra specifies how old the playlist can be, in
				// millisecs, to be loaded.  If 0 or less then any age is accepted.
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);// set to one day
				if (filename != null && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the result, so a cancelled load is reported as
					// CANCELLED_LOADING rather than as not loaded.
					if (cancelled || store != null && store.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast success!
							final Intent intent_broadcast = new Intent();
							intent_broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling getLastPlaylist
							// see the new playlist.
							lastPlaylist = playlist;
							intent_broadcast.putExtra(EXTRA_FILENAME, filename);
							intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent_broadcast);
                        }
					} else {
                        // Broadcast that nothing was loaded
                        final Intent intent_broadcast = new Intent();
                        intent_broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent_broadcast.putExtra(EXTRA_STATUS, status.name());
                        intent_broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intent_broadcast);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// The extras give the resource ids of the string arrays
				// to use for the track files, titles, descriptions
				// and types.
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, which is replaced further down once the expansion
				// succeeds.
				final Playlist playlist = lastPlaylist;
				if (playlist != null) {
				final String playlist_id = playlist.id;
				final int files_res_id =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterBuilding = 
						(
								!("".equals(filename))
										&&intent.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false)
						);
				// Build the expanded playlist object.
				Playlist playlist_map = null;
				// A CANCEL that arrived before this point skips the build entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null) {
							final String[] files = 
									resources.getStringArray(files_res_id);
							final String[] titles = 
									resources.getStringArray(titles_res_id);
							final String[] descriptions =
									resources.getStringArray(descriptions_res_id);
							final String[] track_types = 
									resources.getStringArray(
											track_types_res_id);
							// Copied so that the expanded playlist keeps the original metadata.
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.imageUrl = playlist.imageUrl;
							playlist_map = builder.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Checked before the result, so a cancellation during addTracks is reported even
				// if toPlaylist returned a playlist.
				if (builder != null && builder.isCancelled()) { // cancelled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (playlist_map != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist_map);
					if (playlist_map != null) {
						// Broadcast success.
						final Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers see the expanded
						// playlist.
						lastPlaylist = playlist_map;
						intent_broadcast.putExtra(
								EXTRA_PLAYLIST_ID, 
								playlist_map.id);
                        broadcaster.sendBroadcast(intent_broadcast);
                    }
					if (saveAfterBuilding) {
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist_map, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				final Playlist playlist = lastPlaylist;
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No response.
			}
		}// end if we have an intent
	}// end onHandleIntent


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				// The flags are set here because the worker thread is busy with the current intent
				// and would only reach CANCEL after it finishes.
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	//</editor-fold>
}
