/*
 * Runs playlist loading, expansion and saving on the background worker thread of an IntentService.
 * Progress is kept as a status that is also written to SharedPreferences, and results go out as
 * local broadcasts. onHandleIntent picks a branch from the action. LOAD reads a file with an
 * optional age limit, EXPAND builds a larger playlist from sharedPlaylist plus string-array
 * resources and can then save it, and SAVE writes sharedPlaylist to a file. A successful load or
 * expansion replaces the static sharedPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which marks the current loader or builder cancelled so the worker's later checks see it.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24807_PlaylistManager extends IntentService {
	/**
	 * Static, so the static accessors can reach it and it outlives each service instance.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also copies it into SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker and cancelled from onStartCommand on the main thread, hence volatile, like
	 * builder and the cancelled flag.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared here; stopSelf follows it.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio24807_PlaylistManager() {
		super("Radio24807_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24807_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null if the data is stale, the file is missing, the load failed or the load was
	 * cancelled. The status is set for each case except cancellation, which onHandleIntent
	 * reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, no status is set here and null is returned;
				// onHandleIntent then checks for cancellation. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge, so the result is STALE and null. A timestamp later than now
					// gives a negative age and is also STALE.
					long age = now - loader.timestamp;
					if ((maxAge > 0l) && ((age < 0l) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Other components can check progress here without binding to the service. Returns UNKNOWN if
	 * no status was ever written; valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.";
	}

	/**
	 * Static fields initialise in textual order, so this must stay above the constants built from
	 * it.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The action prefix without its trailing dot names the preferences file shared by setStatus
	 * and readStatus.
	 */
	private static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	static final String PREFS_STATUS = "STATUS";

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns early, so the broadcastError at the end
	 * runs only when the filename is invalid or save throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status as the reason, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the neighbouring checks, this reads the persisted value rather than the field, so it
	 * works without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, and onCreate runs before any onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default of 86400000 ms applies; createLoadIntent sends 0
				// instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled
							|| (((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can fetch it through
						// getSharedPlaylist.
						sharedPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Reports the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy, so a setSharedPlaylist call during expansion does not change the
				// source.
				Playlist original = sharedPlaylist;
				if (original != null) {
					String id = original.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is true; savePlaylist then
					// records ERROR_SAVING and broadcasts an error.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else {
						if (original != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the original id and name, and the
								// metadata below is copied across, so only the tracks come from
								// the resource arrays.
								builder = new Playlist.PlaylistBuilder(original.id, original.name);
								if (builder != null) {
									String [] files = res.getStringArray(filesResId);
									String [] titles = res.getStringArray(titlesResId);
									String [] descriptions = res.getStringArray(descriptionsResId);
									String [] trackTypes = res.getStringArray(trackTypesResId);
									builder.author = original.author;
									builder.category = original.category;
									builder.album = original.album;
									builder.imageUrl = original.imageUrl;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}
					// A cancel that arrives while tracks are being added is reported here, even if
					// build returned a playlist.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before sharedPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (original != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs only after the EXPANDED broadcast, so the status ends as
						// SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// There is no playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and checks for a null playlist or filename.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// takes effect at once instead of waiting in the queue. The intent still goes to super and
		// later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (builder != null)
				builder.cancel();
            stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use for SAVING is left running so an in-progress save is not interrupted; a
		// pending or running load or build is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((builder != null)
				&& (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}
}
