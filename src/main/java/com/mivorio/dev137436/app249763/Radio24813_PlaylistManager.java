/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. The last status is
 * kept both in a volatile field and in SharedPreferences under "STATUS", so the static helpers can
 * read it through any context. A static current playlist links the actions: a load sets it from a
 * file, an expand rebuilds it from string-array resources and replaces it, and a save writes it
 * out. A cancel arrives through onStartCommand on the main thread and sets flags on the live
 * loader and builder; onHandleIntent checks these after its long steps.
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

public class Radio24813_PlaylistManager extends IntentService
{
	private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev137436.app249763.Radio24813.PlaylistManager";
	/**
	 * Extra names use this prefix, which differs from PACKAGE_PREFIX, so extra keys never match
	 * action names.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.";
	
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it cancelled from another
	 * thread while the worker uses it, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives any one service instance and is what getCurrentPlaylist returns to
	 * callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only onStartCommand sets this, and only to true, so after a cancel every later load or
	 * expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast put this value in EXTRA_STATUS, so callers set a
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio24813_PlaylistManager()
	{
		super("Radio24813_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the age limit is above 0. Without the extra, onHandleIntent uses a default of 86400000
	 * ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is stale or missing, or
	 * reading fails. All but a cancel set a status here; a cancel leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// A new loader is made for each call so a cancel from onStartCommand reaches the load now
		// running.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// Taken before the read, so the age counts from the start of the load.
				long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (playlistStore.isCancelled())
					return playlist;
				
				if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: a limit of 86400000 and a timestamp 90000000 ms before now gives an age
				// of 90000000, which is over the limit, so the result is STALE. A timestamp later
				// than now gives a negative age, which is also treated as STALE.
				long ageMillis = now - playlistStore.timestamp;

				// If too old then don't load
				if (maxAgeMillis > 0)
				{
					if (ageMillis < 0 || ageMillis > maxAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// AudioService is told about the playlist only on this fresh path.
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Save the playlist in the playlist service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a live service.
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here and in isSaving, so an expand reports as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name or a null playlist fails at once with ERROR_SAVING. The error
		// broadcast may then carry no filename.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING first keeps onDestroy from marking this loader cancelled while the write
		// is in progress.
		this.setStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore != null)
		{
			try
			{
				playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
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
	 * commit() writes synchronously. The persisted value is current before any broadcast that
	 * follows a setStatus call.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Set locally
		status = newStatus;
		
		// Set in persistent storage
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());

				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);	
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish. A running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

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
				// LOADING is stored before the filename check, so a missing name moves from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel can arrive while loadPlaylist runs. This check comes before the null
				// check, so a cancelled request reports CANCELLED_LOADING even if the file was
				// read. A builder cancelled in an earlier expand also lands here.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// The status extra can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
				// the loader was cancelled without the cancel flag being set.
				if (playlist == null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					Radio24813_PlaylistManager.setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				// An expand needs a loaded current playlist. Without one it ends in
				// ERROR_EXPANDING with no filename or id in the broadcast.
				Playlist oldPlaylist = Radio24813_PlaylistManager.getCurrentPlaylist();
				String oldPlaylistId = null;
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{
					oldPlaylistId = oldPlaylist.id;

					// All four resource ids and the save options are read before the cancel check.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still lets the save run;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else
					{
						if (oldPlaylist != null)
						{
							final Resources res = getResources();

							if (res != null)
							{
								// The builder keeps the old id and name, and the lines below copy
								// the description, link, author and image URL. The new playlist
								// keeps the old identity, with the tracks from the resource arrays
								// added.
								this.playlistExpander = new Playlist.PlaylistBuilder(
										oldPlaylist.id, oldPlaylist.name);

								if (this.playlistExpander != null)
								{
									final String[] expanderFiles = res
											.getStringArray(filesResId);
									final String[] expanderTitles = res
											.getStringArray(titlesResId);
									final String[] expanderDescriptions = res
											.getStringArray(descriptionsResId);
									final String[] expanderTrackTypes = res
											.getStringArray(trackTypesResId);
									this.playlistExpander.description = oldPlaylist.description;
									this.playlistExpander.link = oldPlaylist.link;
									this.playlistExpander.author = oldPlaylist.author;
									this.playlistExpander.imageUrl = oldPlaylist.imageUrl;
									newPlaylist = this.playlistExpander.addTracks(expanderFiles,
											expanderTitles, expanderDescriptions,
											expanderTrackTypes).build();
								}
							}
						}
					}

					// Catches a cancel that onStartCommand sent while the tracks were being built.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (newPlaylist != null)
					{
						// AudioService is given the new playlist, dropping its old copy, before
						// the new one is published.
						this.setStatus(PlaylistStatus.EXPANDED);

						// Wipe old playlist from playlist service
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio24813_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs inside the same intent, so the status goes from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static current playlist holds. If nothing has been loaded,
				// savePlaylist gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Radio24813_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handled here on the main thread rather than in the worker queue, so the cancel
			// reaches the task running now instead of waiting behind it. stopSelf then ends the
			// service once the queue allows.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
	
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass and queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = PACKAGE_PREFIX
			+ "broadcast.ERROR";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Gives the prefix used by every action and broadcast name. Extra keys use EXTRA_PREFIX
	 * instead.
	 */
	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}
}
