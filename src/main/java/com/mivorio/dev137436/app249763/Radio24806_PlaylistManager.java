/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in a private preferences file, so the static getStatus helpers can
 * answer from any ContextWrapper without a service instance. The last loaded or expanded playlist
 * is kept in a static field that expand and save read, so a load (or setCurrentPlaylist) must come
 * before either. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * loader or expander; the worker checks those flags after the load or build returns.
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

public class Radio24806_PlaylistManager extends IntentService
{
	// Actions
	private static final String PREFIX = "com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.";
	/**
	 * Action strings for incoming intents. Only ACTION_LOAD has a factory method here, and
	 * ACTION_CANCEL is acted on in onStartCommand, not in onHandleIntent.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; ERROR and
	 * NOT_LOADED both carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";
	/**
	 * These extras use a prefix without the Radio24806 segment, so senders and receivers must use
	 * these constants rather than build keys from PREFIX.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A load intent without this extra falls back to DEFAULT_TRACK_LIST_MAX_AGE; zero or a
	 * negative value accepts a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Default values
    private static final long DEFAULT_TRACK_LIST_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours
	
	// Preferences file and keys
	private static final String PREF_FILE_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores PlaylistStatus.name(); the preferences file name is PREFIX
	 * without its trailing dot.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	// Current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * One field serves both loading and saving: savePlaylist replaces it with a loader wrapping
	 * the playlist to save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true in this class, so it lasts for the life of this service instance; load
	 * and expand both check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio24806_PlaylistManager()
	{
		super("Radio24806_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	/**
	 * Reads the status last committed by setStatus, falling back to UNKNOWN when nothing is stored
	 * yet; the stored text must be a PlaylistStatus constant name or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}		
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Static, so it outlives any one service instance and is the input for both ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio24806_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Set up in onCreate because the service has no usable Context in its constructor; every
		// broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Creates an intent to load a playlist from file.
	 * 
	 * @param filename
	 *            the name of the file
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Passes a max age of 0, which loadPlaylist treats as no age limit, so loads started
		// through this intent never end STALE.
		final Intent ret = new Intent(ACTION_LOAD, null, context, Radio24806_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
			
		return ret;
	}
	
	/**
	 * Loads the given playlist from file.
	 * 
	 * @param filename
	 *            the file to load from
	 * @param maxAgeMillisecs
	 *            beyond this age refuse to load the file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load, so the age is measured from the start of loading rather than
				// its end.
				final long timeNow = System.currentTimeMillis();
			
				loader.load(this, filename);
				
				// A cancelled load sets no status here, so the caller's LOADING stays in place and
				// null is returned. A failed load sets ERROR_LOADING and returns null.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = timeNow - loader.timestamp;
					
					// Example: with the 24-hour default (86,400,000 ms) and a loader.timestamp
					// 90,000,000 ms before timeNow, age exceeds the limit, status becomes STALE
					// and null is returned. A negative age also counts as STALE unless
					// maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						ret = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent makes the playlist current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);						
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught ahead of its superclass IOException so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	@Override
	public void onDestroy()
	{		
		// The loader is skipped while SAVING because the field then holds the save in progress;
		// the state is set directly rather than through a method.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is committed first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TRACK_LIST_MAX_AGE);

				// A null or empty name never reaches loadPlaylist and ends as ERROR_LOADING; the
				// error broadcast then has no filename when it was null.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any cancel flag wins over the result, so even a playlist that did load is
					// then neither made current nor broadcast; a cancelled expander left from an
					// earlier expand also counts.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast goes out so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why nothing loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{			
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on whatever playlist is current; with none, it ends as
				// ERROR_EXPANDING and an error broadcast with neither filename nor id.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null)
				{
					Playlist expandedPlaylist = null;
					
					// A missing extra gives 0, which names no resource, so callers must supply all
					// four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);					
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// The result keeps the base id, name, description, author, category
							// and image URL, but takes its tracks only from the four resource
							// arrays, not from the base playlist.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expander.imageUrl = basePlaylist.imageUrl;
							
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a build cancelled from
					// onStartCommand reports CANCELLED_EXPANDING even if build() returned a
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);					
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Same order as a load: AudioService hears first, then the playlist
						// becomes current and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs in this same worker call, so status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING before the next intent is
						// handled.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylist.id);					
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the current playlist, not one passed in the intent; a null current
				// playlist or filename ends as ERROR_SAVING.
				final Playlist playlist = currentPlaylist;				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}		
	}

	/**
	 * Sets SAVING itself so the expand-then-save path also leaves EXPANDED; a successful save
	 * broadcasts only the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field here is why onDestroy checks for SAVING before cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);					
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as the intent arrives, before IntentService queues it, so a
		// cancel can reach a load or expand already running on the worker; the cancel intent is
		// still passed to super and then ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any pending or running loader or expander
			// once more.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each change is written with commit(), which is synchronous, so a getStatus call right after
	 * sees it; the field copy is what the broadcasts report.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor prefsEdit = preferences.edit();
			
			if (prefsEdit != null)
			{
				prefsEdit.putString(PREF_KEY_STATUS, status.name());
				prefsEdit.commit();				
			}
		}
	}

	/**
	 * Reports the current status field, so callers must set the failing status before calling;
	 * filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
