/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) on the service's worker thread, and keeps the result in the static currentPlaylist that
 * other code reads and seeds through getCurrentPlaylist and setCurrentPlaylist. Expansion works on
 * whatever currentPlaylist holds, so a load or a call to setCurrentPlaylist has to come first.
 * Each step records its progress with setStatus, which also writes it to SharedPreferences so the
 * static helpers can read it from another context. Outcomes go to listeners as local broadcasts.
 * Cancel requests are handled in onStartCommand on the main thread, which flags the loader or
 * expander that the worker is using; the fields they share are volatile.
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
 * IntentService handles queued intents one at a time on a single worker thread, so loads,
 * expansions and saves never overlap each other.
 */
public class Radio24820_PlaylistManager extends IntentService {

	// Handle an intent to load a playlist from a file
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.action.LOAD";

	// Handle an intent to expand the current working playlist
	private static final String ACTION_EXPAND_CURRENT_PLAYLIST = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.action.EXPAND";

	// Handle an intent to cancel a playlist load or expansion
	private static final String ACTION_CANCEL_PLAYLIST_LOAD = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.action.CANCEL";

	// Handle an intent to save the current working playlist
	private static final String ACTION_SAVE_CURRENT_PLAYLIST = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.action.SAVE";

	// Parameters for ACTION_LOAD_PLAYLIST
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. createLoadIntent
	 * sends 0L, while an intent without this extra gets 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Parameters for ACTION_EXPAND_CURRENT_PLAYLIST
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these four extras must name a string-array resource, because the values are passed
	 * to getStringArray. A missing extra reads as 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The save runs only when the filename extra is not empty. With a null filename the save is
	 * still attempted, and savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast events when playlist loading is complete
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast events when playlist expanding is complete
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast events when an error occurs loading, expanding or saving a playlist
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.broadcast.ERROR";

	// Broadcast events when a playlist load is complete but no playlist is available
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast events when saving a playlist is complete
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Status and playlist id extras
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
	/**
	 * The loaded and expanded broadcasts carry this extra, and error broadcasts carry it whenever
	 * the playlist id is known.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";

	// The current playlist
	private static Playlist currentPlaylist;
	/**
	 * loadPlaylist and savePlaylist assign this field, and onStartCommand and onDestroy read it on
	 * the main thread. It still holds the last loader after that loader's work has finished.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The cancel intent sets this flag and nothing here clears it. It is checked after a load and
	 * before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * setStatus mirrors this field into SharedPreferences. Broadcasts carry its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager must exist before any intent is handled, because every path ends
		// in a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader doing a save is left alone. Only a load that is still pending or running is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // 24 hours

				// If the filename is null, the error broadcast carries no EXTRA_FILENAME.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancellation is checked before the result is used, so a playlist loaded
					// just before a cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only after a load succeeds and was not
							// cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND_CURRENT_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taking a local copy stops a concurrent setCurrentPlaylist from changing the
				// playlist in the middle of the expansion.
				Playlist workingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				if (workingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					id = workingPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expansion started ends the intent here and
					// builds nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, workingPlaylist.id);
						return;
					} else if (workingPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The builder keeps the working playlist's id and name, so listeners
							// find the expanded playlist under the same EXTRA_PLAYLIST_ID. The
							// lines below copy over its description, image, author and link.
							expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.name);

							if (expander != null) {
								String[] addFiles = resources.getStringArray(filesResId);
								String[] addTitles = resources.getStringArray(titlesResId);
								String[] addDescriptions = resources.getStringArray(descriptionsResId);
								String[] addTrackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = workingPlaylist.description;
								builder.imageUrl = workingPlaylist.imageUrl;
								builder.author = workingPlaylist.author;
								builder.link = workingPlaylist.link;
								expandedPlaylist = builder.addTracks(addFiles, addTitles, addDescriptions, addTrackTypes).build();
							}
						}
					}

					// A cancel from onStartCommand or onDestroy during the build overrides any
					// result, and currentPlaylist is left as it was.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced and before the broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs on the same worker thread after the broadcast. It
							// moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}

					}
				}
			} else if (ACTION_SAVE_CURRENT_PLAYLIST.equals(action)) {
				// If currentPlaylist is null or the filename extra is empty, this ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves through a PlaylistLoader that wraps the playlist. A success returns early after the
	 * saved broadcast. An IOException or bad input falls through to the error path, which sets the
	 * status and broadcasts the error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader is stored in the field, so a cancel intent can mark it cancelled during
			// the save. onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows.
	 * getStatus can then read it from any context in the app.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24820.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell which step failed from EXTRA_STATUS, for example ERROR_LOADING or
	 * CANCELLED_EXPANDING. The filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
		// takes effect at once instead of waiting in the queue.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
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

		// The super call still queues every intent, cancel included, and onHandleIntent ignores
		// the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#IntentService(java.lang.String)
	 */
	public Radio24820_PlaylistManager() {
		super("Radio24820_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio24820_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24820.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// The stored value is an enum name written by setStatus. valueOf throws
			// IllegalArgumentException if the name matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the stored status, so they report the last value written even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load. The status explains the first
	 * three cases, and a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from the time taken before the load. For example, with
					// maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which is
					// over the limit and gives STALE. A timestamp in the future makes age
					// negative, and that also counts as stale.
					long age = now - loader.timestamp;

					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before the caller stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the one for IOException, its superclass, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code seed the playlist that the next expand or save intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This prefix matches the start of every action and broadcast name above. It does not match
	 * the extra keys, which leave out the Radio24820 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24820.PlaylistManager.";
	}

}
