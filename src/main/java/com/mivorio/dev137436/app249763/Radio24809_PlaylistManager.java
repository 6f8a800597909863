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
 * An {@link IntentService} subclass for managing and persisting
 * playlist information on a background thread.  Loading / Expanding / and Saving of the playlist is
 * all done by this service which broadcasts completion or error
 * related events to notify other components of the resulting
 * status.
 * <p>
 * All commands pass in FILENAME EXTRA data to the
 * service.  This data identifies the persisted file from which 
 * this playlist should be loaded and to which this playlist should
 * be saved.
 * <p>
 * EXPAND Intent note: integers are used to identify the string array
 * resources.  These values must be passed in when making the
 * EXPAND call as FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID
 * and TRACK_TYPES_RES_ID.
 */
public class Radio24809_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent; volatile makes the write visible there.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	// Used to read / write prefs file
	private final static String PREFS_FOR_CLASS = "com.mivorio.dev137436.app249763.Radio24809.PlaylistManager";

	// Prefix of the actions and broadcasts of this service.
	private final static String PREFIX = "com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.";

	// All Actions below should start with PREFIX defined above
	private final static String ACTION_LOAD = PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	// Prefix of the broadcast actions.
	private final static String BROADCAST_PREFIX = PREFIX + "broadcast.";

	// All Broadcast Actions below should start with BROADCAST_PREFIX defined above
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Extras use their own prefix, without the Radio24809 part.
	private final static String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";

	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private final static String PREF_STATUS = "STATUS";

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private static Playlist lastPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio24809_PlaylistManager() {
		super("Radio24809_PlaylistManager");
	}

	/**
	 * Creates an intent asking this service to load the playlist residing at the specified
	 * file location.  The result will be broadcast back to any component 
	 * interested in successfully / unsuccessfully completing the request.  The max age
	 * is set to 0, so the playlist is loaded regardless of its age.
	 * 
	 * @param context	the context the intent is created for
	 * 
	 * @param filename	the filename that contains the playlist
	 * 
	 * @return	an Intent representing the request to be made.  The request will only
	 * 			be started if the caller passes the intent to the context.startService
	 * 			method.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 fails the maxAge > 0 test in loadPlaylist, so the file's age is never checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, the file is missing, an IO error occurs or
	 * the playlist is too old; the status tells which. The time is taken before loading, so load
	 * time does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load sets no status, so it stays as the caller left it, LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return result;

				// If it made it this far, then the playlist was successfully loaded.

				long playlistAge = now - loader.timestamp;

				// A maxAge of 0 or less skips the check, and a timestamp in the future counts as
				// stale. Example: maxAge 86400000 (24 h) and a file saved 25 h ago give an age of
				// 90000000, so the status is STALE.
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance.
	 * Stored values must be PlaylistStatus constant names; valueOf throws IllegalArgumentException
	 * for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FOR_CLASS, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. The
	 * new loader replaces the loader field, so cancel and onDestroy act on this save.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(p);

			if (loader == null) return;

			// Actually save the playlist file!
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);

				/*
				 * Broadcasts the Intent to receivers in this app.
				 */
				broadcastManager.sendBroadcast(broadcast);

			} catch (IOException e) {
				e.printStackTrace();

				// Should broadcast an error
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);

			}

		} else {
			// Should broadcast an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preference write because broadcastError reads it. commit()
	 * writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FOR_CLASS, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();

			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		/*
		 * Broadcasts the Intent to receivers in this app.
		 */
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If it is saving, then don't cancel the loader!
		// If it has loader and it is currently running, then terminate it...
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If there is an expander and it is currently running, terminate it...
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 h) default applies only when the extra is missing;
				// createLoadIntent always sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist p = loadPlaylist(filename, maxAgeMillisecs);

				// Only broadcast the result back to the receiver
				// if neither the service, the loader nor the expander
				// was cancelled...
				if (cancelRequested || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				Intent broadcast = null;

				if (p != null) {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// lastPlaylist is static, so later EXPAND and SAVE intents work on the
					// playlist loaded here.
					lastPlaylist = p;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
				} else {
					// Let the receiver know that the load failed but don't specify
					// a specific error.  Let the receiver determine why based on
					// reading the current status.
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
				}

				/*
				 * Broadcasts the Intent to receivers in this app.
				 */
				broadcastManager.sendBroadcast(broadcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND needs a playlist from an earlier LOAD or setLastPlaylist; without one it
				// reports ERROR_EXPANDING.
				final Playlist p = lastPlaylist;

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = (p != null ? p.id : null);

				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// below throws Resources.NotFoundException; all four ids must be passed.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes this test and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) == false &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// The last step before expanding the playlist
				// is to check to see if the user hit Cancel.  
				// If so, set the status and broadcast the error.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (p != null ? p.id : null));
					return;
				} else if (p != null) {
					// Get the contents of the string arrays representing 
					// the tracks and descriptions
					final Resources resources = getResources();

					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(p.id, p.name);

						if (expander != null) {
							final String[] tracks = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descs = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

							// TODO: Add validation that all the arrays are exactly the same size.

							// Copy the playlist properties to the expander
							expander.description = p.description;
							expander.imageUrl = p.imageUrl;
							expander.author = p.author;
							expander.link = p.link;

							// Add the items to the playlist
							expandedPlaylist = expander.addTracks(tracks, titles, descs, trackTypesArray).build();
						}
					}
				}


				// The first step after expanding the playlist
				// is to check to see if the user hit Cancel.  
				// If so, set the status and broadcast the error.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Let the audio service know about the playlist that was expanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing lastPlaylist makes a later SAVE write the expanded playlist.
						lastPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						/*
						 * Broadcasts the Intent to receivers in this app.
						 */
						broadcastManager.sendBroadcast(broadcast);
					}

					// Save playlist now!
					if (saveAfterExpanding) {
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED is not what stays persisted.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist p = lastPlaylist;

				savePlaylist(p, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This service has THREE commands it handles in onHandleIntent: LOAD, EXPAND, and SAVE.
	 * The onStartCommand override allows for a fourth type of command to be 
	 * issued when processing a long running loader/expander to cancel 
	 * processing prematurely.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// First process if this was a cancel request
		// and if so, set the flag
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker thread, so a cancel takes effect at once instead of waiting in the queue
			// behind the running load or expand.
			cancelRequested = true;

			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			// stopSelf() without a start id stops the service even when later intents are still
			// queued.
			stopSelf();
		}

		// The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
