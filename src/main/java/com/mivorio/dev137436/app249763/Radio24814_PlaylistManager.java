/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts and stores a status name in shared preferences, so
 * other components can poll progress through the static helpers. A load reads a named file,
 * rejects it when older than a maximum age, and publishes the result in a static field that later
 * expand and save requests read. An expand builds a new playlist from that one plus four string
 * array resources, then can save it. Cancel requests are caught in onStartCommand on the main
 * thread, so they can flag the loader or builder of a request that is still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Radio24814_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; set by a successful load or expand and
	 * read by expand and save requests.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Written on the main thread by a cancel request and read on the worker thread, hence
	 * volatile; only a cancel request sets it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy can reach the work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * getPrefix is a method rather than a field, so these initializers get its value whatever
	 * order the static fields are declared in.
	 */
	public static final String ACTION_LOAD
		= getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND
		= getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE
		= getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL
		= getPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED
		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
		= getPrefix() + "broadcast.ERROR";

	/**
	 * Extras use their own namespace, separate from the action and broadcast prefix.
	 */
	private static final String EXTRA_PREFIX
		= "com.mivorio.dev137436.app249763.PlaylistManager.";
	public static final String EXTRA_FILENAME
		= EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS
		= EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID
		= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * A value of 0 turns off the age check; when the extra is absent, onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * The prefix without its trailing dot, so a prefix ending in "PlaylistManager." gives a
	 * preferences name ending in "PlaylistManager".
	 */
	public static final String PREFS_NAME
		= getPrefix().substring(0, getPrefix().length() - 1);
	public static final String PREFS_STATUS_KEY = "STATUS";

	public Radio24814_PlaylistManager()
	{
		// Names the worker thread that IntentService runs onHandleIntent on.
		super("Radio24814_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio24814_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero maximum age, so a load started through this intent never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field before loading starts, so a cancel arriving mid-load can mark this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null here. A failed load is marked ERROR_LOADING, while a cancelled one
				// keeps the stored status as the caller left it.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// For example, a file stamped 90,000 ms ago with a maximum of 60,000 is STALE, and
				// a timestamp in the future gives a negative age, which is also STALE.
				long playlistAge = now - loader.timestamp;
				if (maxAgeMillis > 0
					&& (playlistAge < 0 || playlistAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The playlist is only taken once the age check passes, and AudioService hears of
				// it before the loaded broadcast goes out.
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted name, so any component can check progress without binding to the
	 * service; UNKNOWN when nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(
				PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist value) {
		loadedPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
	 * no file written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy will not mark this loader
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory copy used by broadcasts and the persisted copy read by getStatus in
	 * step; commit writes synchronously, so a read right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra tells receivers which failure occurred; filename and id are added only when
	 * known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every handler path sends broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running; a load in progress or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // 1 day

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins over a result, so even a playlist that loaded fully ends as
				// CANCELLED_LOADING once the flag is set.
				if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (result != null) {
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so a receiver calling getLoadedPlaylist
						// sees the new playlist.
						loadedPlaylist = result;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else {
					// Covers STALE, NOT_FOUND and ERROR_LOADING, told apart by the status extra.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist source = loadedPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourceId = source.id;

				// A missing extra gives resource id 0.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then ends as ERROR_SAVING.
				boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

				Playlist result = null;

				// A cancel received before this request started skips building entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the loaded playlist's id and name and copies its
						// source, description and category. The four arrays are passed as sources,
						// titles, descriptions and types.
						expander = new Playlist.PlaylistBuilder(source.id,
							source.name);
						if (expander != null) {
							String[] sources = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions =
								resources.getStringArray(descsId);
							String[] types = resources.getStringArray(typesId);

							expander.id = source.id;
							expander.source = source.source;
							expander.description = source.description;
							expander.category = source.category;
							result = expander.addTracks(sources, titles,
								descriptions, types).build();
						}
					}
				}

				// Checked after building, because the builder may have been cancelled while it
				// ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceId);
					return;
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the shared playlist is replaced and
					// announced. Any save runs last and sends its own saved or error broadcast.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}

					if (save) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; if none exists,
				// savePlaylist ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a request the
		// worker thread is still handling.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service also runs onDestroy, which repeats the cancel checks.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
