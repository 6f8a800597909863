/*
 * Runs playlist work (loading, expanding, saving) as an IntentService, so onHandleIntent handles
 * one queued request at a time on a worker thread. Callers build intents with the static helpers,
 * and progress comes back as local broadcasts whose actions start with BASE. The finished playlist
 * is kept in a static field that other components read. Each step's status is written both to a
 * volatile field and to SharedPreferences, so the static status queries still work when no service
 * instance exists. Cancellation goes through onStartCommand on the main thread, which flags the
 * loader and builder that the worker thread polls.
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

public class Radio24799_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, so receivers can filter on
	 * getActionPrefix(); extras use EXTRA_BASE, which has a different namespace.
	 */
	private final static String BASE = "com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.";
	private final static String ACTION_LOAD = BASE + "action.LOAD";
	private final static String ACTION_EXPAND = BASE + "action.EXPAND";
	private final static String ACTION_SAVE = BASE + "action.SAVE";
	private final static String ACTION_CANCEL = BASE + "action.CANCEL";

	private final static String EXTRA_BASE = "com.mivorio.dev137436.app249763.PlaylistManager.";
	private final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";	
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";

	/**
	 * The preferences file is BASE minus its trailing dot, so status survives across service
	 * instances and process restarts.
	 */
	private static final String PREFS_FILE = BASE.substring(0, BASE.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	// Current playlist object
	private static Playlist currentPlaylist = null;
	
	// Loading and expanding status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// List loader and list expander objects
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	// Broadcast of progress updates
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by an ACTION_CANCEL intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	public Radio24799_PlaylistManager()
	{
		super("Radio24799_PlaylistManager");
	}
	
	/**
	 * Return the current playlist. If the playlist hasn't been loaded
	 * then null is returned.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tell the PlaylistManager to load a Playlist from the given storage location.
	 * @param filename The location of the stored playlist
	 * @return The Intent to pass into startService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio24799_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist started
		// through this helper is never rejected as STALE.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return BASE;
	}
	
	/**
	 * Lets other components replace the shared playlist; later EXPAND and SAVE intents act on
	 * whatever is stored here.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Radio24799_PlaylistManager.currentPlaylist = p;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			s = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
		
	}

	/**
	 * Check the last status of the playlist manager to discover if it is still expanding.
	 * @return True if the playlist manager is still expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
		
	}

	/**
	 * Check the last status of the playlist manager to discover if a file is still loading, or the loaded playlist is still expanding.
	 * @return True if the playlist manager is still loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check the last status of the playlist manager to discover if it is still saving, or expanding the playlist.
	 * @return True if the playlist manager is still saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while status is SAVING, so an in-progress save is not cancelled;
		// any running expansion is cancelled.
		if (
				(this.status != PlaylistStatus.SAVING) && 
				(this.playlistStore != null) && 
				(this.playlistStore.isPending() || this.playlistStore.isRunning()))
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) 
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService can deliver a null intent, which is ignored.
		if (intent == null) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the default is 86,400,000 ms (24 hours); an explicit 0
			// disables the age check.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Checked after loading, because onStartCommand can set these flags on the main thread
			// while loadPlaylist is still running.
			if (this.cancelled || 
					(this.playlistStore != null && this.playlistStore.isCancelled()) || 
					(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent i = new Intent();
			        i.setAction(BROADCAST_PLAYLIST_LOADED);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        // The static playlist is set before the broadcast, so receivers that call
			        // getCurrentPlaylist() see the new one.
			        Radio24799_PlaylistManager.currentPlaylist = p;
			        i.putExtra(EXTRA_FILENAME, filename);
			        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			        broadcaster.sendBroadcast(i);
				}
			}
			else {
		        Intent i = new Intent();
		        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
		        i.putExtra(EXTRA_STATUS, status.name());
		        i.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			Playlist loadedPlaylist = Radio24799_PlaylistManager.currentPlaylist;
			// Expansion needs an earlier successful load (or setCurrentPlaylist); without one it
			// reports ERROR_EXPANDING.
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			// Missing ids default to 0, so callers must pass all four string-array resource ids,
			// each array indexed in step with the others.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still gives autosave true here, because !"".equals(null) is true;
			// savePlaylist then rejects the null name with ERROR_SAVING.
			boolean autosave = !"".equals(saveToFilename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			}
			else if (loadedPlaylist != null) {
				Resources r = getResources();
				if (r != null) {
					// The new builder goes into the expander field before the build starts, so a
					// cancel arriving now can reach it.
					expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
					if (expander != null) {
						String[] filenamesOrStreams = r.getStringArray(filesId);
						String[] trackTitles = r.getStringArray(titlesId);
						String[] trackDescriptions = r.getStringArray(descriptionsId);
						String[] trackTypes = r.getStringArray(trackTypesId);
						Playlist.PlaylistBuilder builder = expander;
						builder.description = loadedPlaylist.description;
						builder.link = loadedPlaylist.link;
						builder.imageUrl = loadedPlaylist.imageUrl;
						builder.author = loadedPlaylist.author;
						p = builder
								.addTracks(
										filenamesOrStreams, 
										trackTitles, 
										trackDescriptions, 
										trackTypes)
								.build();
					}
				}
			}
			// The builder may have been cancelled mid-build; this check wins over a non-null
			// result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears about the expanded playlist before the broadcast goes out and
				// before any autosave.
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
			        Intent i = new Intent();
			        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        Radio24799_PlaylistManager.currentPlaylist = p;
			        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
			        broadcaster.sendBroadcast(i);
				}
				if (autosave) {
					savePlaylist(p, saveToFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and checks for a null playlist or empty filename
			// itself.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = Radio24799_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeInMillis) {
		// Replacing playlistStore means onDestroy and cancel act on this load, not on an earlier
		// loader.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The clock is read before loading; a file timestamp after this moment gives a
				// negative age, which counts as stale.
				long fileTS = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long actualAge = fileTS - playlistStore.timestamp;
				// Example: maxAge 3,600,000 and a file saved 5,000,000 ms before fileTS gives age
				// 5,000,000 > 3,600,000, so STALE and null.
				if (maxAgeInMillis > 0 && (actualAge < 0 || actualAge > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status becomes FRESH only after the loader hands back the playlist, and
				// AudioService is told before onHandleIntent broadcasts it.
				Playlist p = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist p, String filename) {
		// An empty or null name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast.
		if (p == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(p);
		if (playlistStore == null) {
			return;
		}
		// On success it returns early; an IOException falls through to the error status and
		// broadcast below.
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
	        i.setAction(BROADCAST_PLAYLIST_SAVED);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus call right after setStatus sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread, not queued, so it takes effect while
			// onHandleIntent is busy with an earlier intent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistStore != null) this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				// Stopping the service runs onDestroy, which cancels the builder again and, unless
				// status is SAVING, the loader.
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
