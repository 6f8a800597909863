/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and announces each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * that setStatus writes both to a field and to private SharedPreferences, so static helpers can
 * read it without a service instance. The working playlist sits in a static field: a successful
 * load sets it, expand reads it and replaces it with the expanded copy, and save writes it out, so
 * expand and save need an earlier load or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander; onHandleIntent
 * checks those flags once the work returns.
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

public class Radio69408_PlaylistManager extends IntentService {
	/**
	 * Of these actions, only ACTION_LOAD has a factory method here.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager.action.CANCEL";

	/**
	 * Extras are public so that receivers can read them from the broadcasts; EXTRA_STATUS holds a
	 * PlaylistStatus name.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only in the expand branch, where an empty filename also turns saving off.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Broadcast actions are built from getPrefix(), a different string from EXTRA_PREFIX.
	 */
	public static final String PLAYLIST_LOADED_ACTION = Radio69408_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = Radio69408_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = Radio69408_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = Radio69408_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ACTION_ERROR = Radio69408_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * The preferences file holds only the PREF_STATUS entry, which is written by setStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public static String getPrefix() {
		return "com.mivorio.dev137436.app249763.Radio69408.PlaylistManager.";
	}

	/**
	 * Static, so it outlives each service instance; the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only in onStartCommand and never reset here, so it holds for every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio69408_PlaylistManager() {
		super("Radio69408_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the load
	 * branch defaults to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio69408_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

	/**
	 * Returns a playlist only on the FRESH path; cancel, failure, staleness, a missing file or an
	 * IOException all give null, with status set to match (a cancel leaves it as it was).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age is measured from the start of this load.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAgeMillis 86400000 and timestamp 25 hours before startTime,
					// elapsed is 90000000, so the file is STALE. A negative elapsed, where
					// timestamp is after startTime, also counts as stale.
					long elapsed = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * With no stored entry this gives UNKNOWN; valueOf throws IllegalArgumentException if the
	 * stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String stat = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(stat);
		}
		return retVal;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		Radio69408_PlaylistManager.currentPlaylist = pl;;
	}
	
	/**
	 * On null or empty input it reports ERROR_SAVING with no file written. Otherwise the playlist
	 * is wrapped in a loader, which is also stored in the field that onDestroy checks.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * The field is set first, then commit() writes synchronously, so a readStatus right after this
	 * returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so any Context can call them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is left to finish so the file is not left incomplete.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				// The default of 86400000 ms applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns; the expander test may see
					// one left over from an earlier expand intent on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Tell the world about the playlist we just loaded.
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// AudioService gets the playlist before the LOADED broadcast.
								AudioService.onPlaylistLoaded(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart, and a load stopped by the loader's own cancel shows as
							// LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field so one playlist is used for the whole expansion
				// even if it is replaced meanwhile.
				final Playlist workingPlaylist = currentPlaylist;
				String playlistId = null;
				if (workingPlaylist != null) {
					playlistId = workingPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist.PlaylistBuilder packagePlaylistExpander = null;
				// Each id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
				// so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename still passes this test; savePlaylist then sets ERROR_SAVING and
				// broadcasts an error.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingPlaylist.id);
                    return;
				} else if (workingPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);
						packagePlaylistExpander = expander;
						if (packagePlaylistExpander != null) {
							String[] urls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							// The expanded playlist keeps the id, shuffle mode, source and repeat
							// mode of the one it came from.
							packagePlaylistExpander.id = workingPlaylist.id;
							packagePlaylistExpander.shuffleMode = workingPlaylist.shuffleMode;
							packagePlaylistExpander.source = workingPlaylist.source;
							packagePlaylistExpander.repeatMode = workingPlaylist.repeatMode;
							expandedPlaylist = packagePlaylistExpander.addTracks(urls, titles, descriptions, types).build();
						}
					}
				}
				
				// Cancellation is checked after build, so a cancel during addTracks discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// Tell the world about the playlist we just expanded.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE writes the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving runs after the EXPANDED broadcast, moving status through SAVING to
					// SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued work; stopSelf() then leads to onDestroy.
     */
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
				stopSelf();
			}
		}
		// The superclass still queues every intent, CANCEL included, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
    }
}
