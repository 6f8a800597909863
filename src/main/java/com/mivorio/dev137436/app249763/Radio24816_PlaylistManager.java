/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist
 * through Playlist.PlaylistLoader and checks its age, an expand intent rebuilds the shared
 * playlist with tracks from resource string arrays through Playlist.PlaylistBuilder, and a save
 * intent writes the shared playlist to a file. Each step records its PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers can query progress from other
 * components. Results go out as local broadcasts. The static sharedPlaylist passes the last loaded
 * or expanded playlist to later expand and save intents, and cancel intents are acted on in
 * onStartCommand.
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

public class Radio24816_PlaylistManager extends IntentService {
	/**
	 * Applies only when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_AGE_MSECS = 24 * 60 * 60 * 1000;	// one day
	private static final String ACTION_BASE = "com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.action.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	private static final String BROADCAST_BASE = "com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.";
	private static final String PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_BASE + "ERROR";

	static final String EXTRA_BASE = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio24816.PlaylistManager";

	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Reassigned on the worker thread by each load or save, and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked between the steps of load and expand.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set after a successful load or expand and through setSharedPlaylist; read by expand, save
	 * and getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only checks when the
	 * limit is above zero, so the one-day default does not apply to these intents.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio24816_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Radio24816_PlaylistManager() {
		super(Radio24816_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns null on failure, cancellation or staleness, leaving the reason in status; a non-null
	 * result means status is FRESH and AudioService has been given the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// background thread could have called cancel on us by now;
				// the caller reports the cancellation

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// On cancellation status is left as the caller set it, LOADING.
					return playlist;
				}

				long timestamp = loader.timestamp;
				long ageMillisecs = now - timestamp;

				// check the playlist's age

				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value persisted by setStatus, so any component with a context can query it, not
	 * only this service instance; gives UNKNOWN when nothing is stored, while valueOf throws if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		if ((prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)) != null && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns PREFS_NAME with a trailing dot appended; the service itself opens its preferences
	 * under PREFS_NAME without the dot.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		Radio24816_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast
	 * rather than an exception; success ends as SAVED plus a PLAYLIST_SAVED broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field makes it visible to onDestroy, which leaves it alone
		// while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status and persists it with commit(), which writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor != null) {
			editor.putString(PREFS_STATUS_KEY, newStatus.name());
			editor.commit();
		}
	}

	/**
	 * Sends the current status name, so callers call setStatus first to record why the operation
	 * ended.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast sent from onHandleIntent depends on this having run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished loader cancelled unless a save is in progress, in which case the
		// loader is left running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Resources res;
		int filesResId, titlesResId, descriptionsResId, typesResId;

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A missing extra falls back to one day; createLoadIntent always passes 0, which
			// disables the age check.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked after loading returns, so a cancel that arrived mid-load reports
			// CANCELLED_LOADING instead of a loaded or not-loaded broadcast, even if a playlist
			// came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers can fetch it through
					// getSharedPlaylist.
					sharedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever the last load, expansion or setSharedPlaylist stored; with nothing
			// stored, status becomes ERROR_EXPANDING and the error carries no id.
			Playlist playlist = sharedPlaylist;
			Playlist newPlaylist = null;
			String originalPlaylistId = null;

			if (playlist != null) {
				originalPlaylistId = playlist.id;
				// Callers must supply all four resource ids; an absent one reads as 0, which is
				// not a valid resource id.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty; a null filename passes
				// this test and is then rejected by savePlaylist.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null && (res = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// info from original playlist gets copied into expanded one
						expander.source = playlist.source;

						expander.shuffleMode = playlist.shuffleMode;
						expander.ownerClassName = playlist.ownerClassName;

						expander.repeatMode = playlist.repeatMode;

						newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}

				// A cancel that reached the builder during build is reported here with the
				// original playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original for later expand and save
						// intents.
						sharedPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs after the EXPANDED broadcast, so receivers can learn of the
					// expansion before the file is written, and status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Saves whatever sharedPlaylist holds; with nothing stored, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sharedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
