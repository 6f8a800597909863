/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each step
 * writes a PlaylistStatus both to a volatile field and to a private SharedPreferences file, so
 * other components can poll it through readStatus, isLoading, isSaving and isExpanding without
 * binding to the service. Results go out as LocalBroadcastManager broadcasts, and the error
 * broadcast carries the status name so receivers can tell failures apart. The loaded or expanded
 * playlist is kept in a static field shared with other classes. Cancelling runs on the main thread
 * in onStartCommand, which sets flags that the worker checks after each step.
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

public class Radio24810_PlaylistManager extends IntentService
{
        private static final String PREFS_FILE = "com.mivorio.dev137436.app249763.Radio24810.PlaylistManager";
        public static final String PREFS_STATUS = "STATUS";
        private static final String ACTION_PREFIX = "com.mivorio.dev137436.app249763.Radio24810.PlaylistManager.";
        public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
	 * updateStatus keeps it in step with the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; set after a successful load or
	 * expansion and read by EXPAND and SAVE, so an expand or save before any load finds null.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	
	public Radio24810_PlaylistManager()
	{
		super("Radio24810_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; an expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit blocks until the value is stored, so a readStatus call made after this returns
	 * already sees the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored string must match a
	 * PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so a caller sees either check as busy during an
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status name is how a receiver tells the kind of failure; filename and id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
	 * age; without this extra onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24810_PlaylistManager.class);
		intent.putExtra(Radio24810_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio24810_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeded and was fresh; returns null for stale,
	 * failed, missing or cancelled loads, setting STALE, ERROR_LOADING or NOT_FOUND, while a
	 * cancelled load leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load, so the age is measured from when loading started.
				long created = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// A playlist older than maxAge is only marked as stale, not loaded.
					long age = created - playlistLoader.timestamp;
					// Example: maxAge 86400000 and a timestamp 90000000 ms before created gives
					// age 90000000, which is stale; a timestamp later than created gives a
					// negative age, also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						updateStatus(PlaylistStatus.STALE);		
					}
					else
					{			
						playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);		
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);		
			}
		}
		return playlist;
	}
	
	/**
	 * Fails with ERROR_SAVING and an error broadcast for a null playlist, a null or empty
	 * filename, or an IOException; on success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		String playlistId = null;
		boolean errorSaving = true;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);		
			// The loader is rebuilt around this playlist, so onDestroy and the cancel path see the
			// loader that is doing the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					errorSaving = false;						
					updateStatus(PlaylistStatus.SAVED);							
					
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	
		// Send an error broadcast if there was an error.
		
		if (errorSaving)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(filename, playlistId);
		}
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one at a time on the worker thread, so a LOAD, EXPAND and SAVE
		// queued in that order run in that order and EXPAND sees the playlist the LOAD stored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Status is set before any check, so pollers see LOADING at once.
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that did load is
					// still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						// Reached for stale, missing or failed files; EXTRA_STATUS tells which.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the playlist stored by an earlier LOAD; without one it fails
				// at once with ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				
				if (original != null)
				{
					String id = original.id;
					// The four resource ids default to 0 when absent and name parallel string
					// arrays of files, titles, descriptions and track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else
					{
						if (original != null)
						{
							Resources res = this.getResources();
							if (res != null)
							{			
								// The builder takes the original id and name, and author, album,
								// description and image URL are copied over before tracks are
								// added.
								this.playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
								if (this.playlistExpander != null)
								{	
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									this.playlistExpander.author = original.author;
									this.playlistExpander.album = original.album;
									this.playlistExpander.description = original.description;
									this.playlistExpander.imageUrl = original.imageUrl;
									playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypesArray).build();
								}							
							}
						}
					}

					// A cancel arriving during the build marks the expander cancelled, which
					// discards the built playlist here.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (playlist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the optional save, so a later
								// SAVE also writes the expanded playlist.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (savePlaylist)
							{
								// Saving moves the status from EXPANDED to SAVING and then to
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its inputs are valid; with no current
				// playlist it goes straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);		
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while a long load or expansion is still running on the worker.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (playlistLoader != null)
				{				
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
