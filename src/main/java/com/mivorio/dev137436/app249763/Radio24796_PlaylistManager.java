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
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so other components can poll it through the
 * static helpers. A cancel request is acted on in onStartCommand on the main thread, so it does
 * not wait behind the work in progress.
 */
public class Radio24796_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Both fields are replaced on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	
	// This is the complete set of actions handled by this IntentService.
	
	/**
	 * Load the playlist file.
	 */
	private static final String ACTION_LOAD =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.LOAD";
	/**
	 * Expand the last-loaded playlist.
	 */
	private static final String ACTION_EXPAND =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.EXPAND";
	/**
	 * Save the current playlist.
	 */
	private static final String ACTION_SAVE =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.SAVE";
	/**
	 * Cancel the operation currently being performed.
	 */
	private static final String ACTION_CANCEL =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.CANCEL";

	// These are the possible broadcasts we send. Your app can register to
	// receive them if it needs to.
	
	/**
	 * A playlist was loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * A playlist was not loaded, for instance because the file was missing,
	 * could not be read or was too old.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * A playlist was expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * A playlist was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * An action (load, save, expand) failed or was cancelled. The status is
	 * included in the broadcast Intent. For example, if no playlist has been
	 * loaded yet, ACTION_EXPAND or ACTION_SAVE result in this broadcast.
	 */
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.ERROR";
	
	// These are the extra parameters carried by the Intent for the actions.
	
	/**
	 * A filename string for the load and save actions.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the loaded playlist file in milliseconds; 0 means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ID for the Filenames array.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID for the Titles array.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID for the Descriptions array.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID for the Track Types array.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Save the expanded playlist after expanding it. Only valid for ACTION_EXPAND.
	 * The playlist is saved to the file specified by EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The playlist status.
	 */
	private static final String EXTRA_STATUS =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
	/**
	 * The playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Create an Intent that loads a playlist file. Send it to the service
	 * with Context.startService(Intent).
	 * 
	 * @param context The context on behalf of which the operation will be
	 * performed.
	 * @param uri The name of the playlist file to load.
	 * @return An Intent object that will load the specified Playlist.
	 */
	static Intent createLoadIntent(Context context, String uri) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio24796_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		// Zero days times 24 × 3600 × 1000 gives 0 ms, which loadPlaylist treats as no age limit.
		// The cast comes first so the product is computed as a long.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0 * 24 * 3600 * 1000);
		return intent;
	}
	
	public Radio24796_PlaylistManager() {
		super("Radio24796_PlaylistManager");
	}

	/**
	 * The name of the preferences we store the status in.
	 */
	private static final String STATUS_PREFS =
			"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager";
	
	/**
	 * A preference key within our preferences used to store the last obtained status.
	 */
	private static final String STATUS_KEY = "STATUS";

	public static String getPrefsName() {
		// Returns STATUS_PREFS with a trailing dot, which is not the name readStatus and setStatus
		// open.
		return STATUS_PREFS + ".";
	}

	/**
	 * Static so that a playlist loaded in one service run is still there for a later EXPAND or
	 * SAVE after the service has stopped and been recreated. It lasts as long as the process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Read the last saved playlist status from the shared preferences.
	 * 
	 * @param cw The context whose shared preferences are read.
	 * @return The saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(
				STATUS_PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException for a stored name that no longer matches
				// a constant, so renaming a PlaylistStatus constant breaks reading statuses saved
				// earlier.
				result = PlaylistStatus.valueOf(
						sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Set the playlist that the expand and save actions work on.
	 * This method does not broadcast anything.
	 * 
	 * @param pl A Playlist object, or null to clear it.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Load a playlist file, checking its age against the given maximum.
	 * Sets the status to reflect the outcome.
	 * 
	 * @param filename The playlist file to load.
	 * @param maxAge The maximum age in milliseconds, or 0 for no limit.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before opening so a cancel or onDestroy on the main thread can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader current = loader;
		Playlist playlist = null;
		if (current != null) {
			PlaylistStatus failure;
			try {
				// Taken before open() so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without touching the status, which stays at what
				// the caller set; a failed open sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age, from a timestamp in the future, also counts as stale.
					// Example: with maxAge 86,400,000 (one day), a file 25 hours old has age
					// 90,000,000 and is rejected.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only after a fresh load; stale, missing or failed loads
					// skip it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one for NOT_FOUND to be reported.
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}
	
	/**
	 * Internal method that actually saves the current playlist. Sets and saves its
	 * status to reflect whether it succeeded or not. If it succeeds a local
	 * broadcast is sent, otherwise an error is broadcast.
	 * 
	 * @param playlist The playlist.
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails without touching any file. The error
		// broadcast carries the filename only if it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist being saved, so a cancel from onStartCommand can
			// reach it. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist was saved.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// Listeners get BROADCAST_PLAYLIST_SAVED only after save() returned without an
				// exception.
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set the status, and save it to be accessible by other parts of our app.
	 * This method will block until commit() returns, which does disk I/O. This
	 * should be called from a background thread.
	 * 
	 * @param newStatus The status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so onDestroy sees the new value even while the write below is
		// in progress.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(
				STATUS_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so the static readers see the new status as soon
				// as this returns; this must not run on the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Our locally scoped notification.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status current at call time, so callers set the status before
		// broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Test if the saved status says a playlist is being expanded.
	 * 
	 * @param cw The context whose shared preferences are read.
	 * @return true if the status is EXPANDING, false if not.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads the persisted status rather than the field, so it works without a running service
		// instance.
		return readStatus(cw) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Test if the saved status says a playlist is being loaded or expanded.
	 * 
	 * @param cw The context whose shared preferences are read.
	 * @return true if the status is LOADING or EXPANDING, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// Read the status once so both comparisons see the same value.
		PlaylistStatus localStatus = readStatus(cw);
		return (localStatus == PlaylistStatus.LOADING || 
				localStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Test if the saved status says a playlist is being saved or expanded.
	 * 
	 * @param cw The context whose shared preferences are read.
	 * @return true if the status is SAVING or EXPANDING, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus localStatus = readStatus(cw);
		return (localStatus == PlaylistStatus.SAVING || 
				localStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Obtain the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it stays inside the app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Try to stop the loading process if it is in progress.
	 */
	@Override
	public void onDestroy() {
		// If the status was SAVING we let it run its course.
		if (status != PlaylistStatus.SAVING && null != loader) {
			// Only a loader that is still loading or saving is marked cancelled; a finished one is
			// left as is.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handle the command for the requested action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one Intent at a time, in arrival order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation, so even a rejected request briefly shows
				// as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 × 3600 × 1000 = 86,400,000 ms, one day; the
				// int product fits below 2^31.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				// Parameter validation.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// A cancel request or a cancelled loader or expander ends
				// the load without a result.
				if (cancelled || (null != loader && loader.isCancelled()) ||
						(null != expander && expander.isCancelled())) {
					// Checked after loading, so a playlist loaded while a cancel arrived is
					// dropped and currentPlaylist stays unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (pl != null) {
					if (null != pl) {
						// Notify listeners that a playlist was loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Save it into our class domain.
						Radio24796_PlaylistManager.this.currentPlaylist = pl;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// Notify listeners that no playlist was loaded, with the
					// status telling why.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Grab the last-loaded playlist from the class domain.
				Playlist source = Radio24796_PlaylistManager.this.currentPlaylist;
				// Expansion needs a playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String sourcePlaylistId = source.id;
				// Each of the four IDs must name a string-array resource. With the default 0,
				// getStringArray throws Resources.NotFoundException, which is not caught here.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist pl = null;
				// A cancel that arrived earlier skips building and leaves pl null.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before building so a cancel from onStartCommand can
						// stop it midway.
						expander = new Playlist.PlaylistBuilder(source.id, source.name);
						if (expander != null) {
							// Converting from a source playlist to an expanded playlist
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);		
							expander.description = source.description;
							expander.link = source.link;
							expander.author = source.author;
							expander.category = source.category;
							pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during building wins over any playlist it produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist.
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						// Notify listeners that the playlist was expanded.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Save it into our class domain for future reference.
						Radio24796_PlaylistManager.this.currentPlaylist = pl;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving follows the expanded broadcast, so the status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current, loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio24796_PlaylistManager.this.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each Intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy. The cancel Intent is still passed on and reaches
	 * onHandleIntent, where it is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag.
				cancelled = true;
				// Stop any running loader or expander.
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
