/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners by local broadcast. Each request moves through
 * a PlaylistStatus that setStatus keeps both in a field and in private preferences, so static
 * helpers such as readStatus and isLoadingOrExpanding can check progress from any context without
 * binding to the service. A loaded or expanded playlist becomes the static current playlist, which
 * later EXPAND and SAVE requests read. A CANCEL request is handled in onStartCommand on the main
 * thread, which flags the running loader and builder while the worker is still busy.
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

public class Radio24825_PlaylistManager extends IntentService {

	/**
	 * Preferences file shared by the writer setStatus and the reader readStatus; it holds the
	 * single key STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio24825.PlaylistManager";
	/**
	 * Returns UNKNOWN when the key is absent. Stored strings come from name() in setStatus, so
	 * valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				String statusValue = prefs
						.getString("STATUS", "UNKNOWN");
				status = PlaylistStatus
						.valueOf(statusValue);
			}
		}
		return status;
	}

	/**
	 * Joined with suffixes such as "action.LOAD". onHandleIntent compares against the full literal
	 * strings, so a change here must be matched in those literals.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.";
	}

	/**
	 * Static so it outlives a service instance: IntentService stops once its queue is empty, and a
	 * later EXPAND or SAVE in a new instance reads this value.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio24825_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the freshness check, so the file is accepted
		// whatever its timestamp. Leaving the extra out would instead default to one day in
		// onHandleIntent.
		long maxAge = 0;
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	public Radio24825_PlaylistManager() {
		super("Radio24825_PlaylistManager");
	}

	/**
	 * Loads the playlist from the given file.
	 * 
	 * @param playlistUri
	 *            The playlist filename
	 * @param maxAgeMS
	 *            The maximum age of cached playlists. For instance this argument
	 *            could be 86400000 for a 1-day old playlist.
	 * @return The playlist
	 */
	private Playlist loadPlaylist(String playlistUri, long maxAgeMS) {
		// Returns null when cancelled, failed, stale or missing. Status stays LOADING only for the
		// cancel path.
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return result;
		}
		try {
			// The time is taken before loading, so age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.load(this, playlistUri);
			// A cancelled load returns without a status change, so the cancel check in
			// onHandleIntent reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				// canceled or error
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			
			// check freshness
			long age = now - loader.timestamp;
			if (maxAgeMS > 0) {
				if (age < 0 || age > maxAgeMS) {
					// cache is too old
					setStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			
			// playlist is either fresh or age requirements were not specified
			result = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Called before onHandleIntent stores the playlist in currentPlaylist and sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	

	
	private void savePlaylist(Playlist playlist, String filename) {
		// On bad input the error broadcast may carry a null filename; broadcastError then leaves
		// the FILENAME extra out.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see the saving loader; its SAVING check keeps
		// a destroy from cancelling this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent successIntent = new Intent();
			successIntent
					.setAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_SAVED");
			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			successIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(successIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and readStatus called by a receiver sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				String statusValue = status.name();
				editor.putString("STATUS", statusValue);
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the status field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			errorIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish and only a load is cancelled. The expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final Resources res;
			final String action = intent.getAction();
			final Intent successIntent;
			// LOADING is set before the input is checked, so readers briefly see LOADING even for
			// an empty filename until ERROR_LOADING replaces it.
			if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistUri = intent
						.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day, used only when the extra is absent.
				final long maxAgeMS = intent.getLongExtra(
						"com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (null == playlistUri || "".equals(playlistUri)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistUri, null);
					return;
				}
				Playlist playlist;
				playlist = loadPlaylist(playlistUri, maxAgeMS);
				// Checks all three cancellation sources, because CANCEL can arrive from the main
				// thread at any point during the load.
				if (cancelled || (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistUri, null);
					return;
				}
				// PLAYLIST_NOT_LOADED carries the status name, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				if (null == playlist) {
					successIntent = new Intent();
					successIntent
							.setAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent
							.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
					successIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
							playlistUri);
					broadcastManager.sendBroadcast(successIntent);
				} else {
					if (null != playlist) {
						successIntent = new Intent();
						successIntent
								.setAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_LOADED");
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						successIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
								playlistUri);
						successIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(successIntent);
					}
				}
			} else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and holds the playlist as it was when
				// expansion began.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(
						"com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
				// Example: a null filename gives !"".equals(null) true, so saving follows the
				// flag, and savePlaylist then reports ERROR_SAVING. An empty filename turns saving
				// off.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
	
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (null != currentPlaylist) {
					res = getResources();
					if (null != res) {
						// The builder gets the id and name here and the other metadata below.
						// Tracks come from four parallel string-array resources named by the
						// intent extras.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.name);
						if (null != expander) {
							final String[] allFiles = res
									.getStringArray(filesResId);
							final String[] allTitles = res
									.getStringArray(titlesResId);
							final String[] allDescriptions = res
									.getStringArray(descriptionsResId);
							final String[] allTrackTypes = res
									.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.link = currentPlaylist.link;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							playlist = expander.addTracks(allFiles, allTitles,
									allDescriptions, allTrackTypes).build();
						}
					}
				}
				// Checked after the build, because a CANCEL on the main thread can cancel the
				// builder while addTracks runs.
				boolean canceled = expander != null && expander.isCancelled();
				if (canceled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							successIntent = new Intent();
							successIntent
									.setAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Radio24825_PlaylistManager.currentPlaylist = playlist;
							successIntent.putExtra(
									"com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
						// After this save the status ends as SAVED or ERROR_SAVING, replacing
						// EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here and again inside savePlaylist, unless its input check fails
				// first and sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellation
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent arrives, so cancellation
			// reaches the current job at once instead of waiting in the queue behind it.
			if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.CANCEL".equals(action)) {
				// Raise the cancellation flag and stop any running load, save
				// or expansion.
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running loader or
				// expander again.
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL later reaches onHandleIntent, which takes no
		// action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
