/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR) carrying a filename, a playlist
 * id or a status name. Every status change is also written to private shared preferences, so the
 * static helpers can report progress from any component. The loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand, outside the request queue.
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

public class Radio24819_PlaylistManager extends IntentService 
{
	/**
	 * The shared preferences file is named after this prefix without its trailing dot, both in
	 * readStatus and in setStatus.
	 */
	private static final String actionPrefix = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev137436.app249763.PlaylistManager.";
	
	public static String getActionPrefix()
	{
		return actionPrefix;
	}
	
	/**
	 * Set in onCreate, and every result broadcast goes through it, so results stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;
		
	static final String LOAD = actionPrefix + "action.LOAD";
	static final String EXPAND = actionPrefix + "action.EXPAND";
	static final String SAVE = actionPrefix + "action.SAVE";
	static final String CANCEL = actionPrefix + "action.CANCEL";

	static final String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String ERROR = actionPrefix + "broadcast.ERROR";

	/**
	 * status mirrors the last value passed to setStatus, and broadcastError reads it for
	 * EXTRA_STATUS. loader and expander hold the job in progress so onStartCommand and onDestroy,
	 * on the main thread, can cancel it while onHandleIntent runs on the worker. cancelled stays
	 * set for the life of this service instance once CANCEL arrives.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist; null until a load or set succeeds.
	 */
	private static Playlist currentPlaylist;
	
	static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	public Radio24819_PlaylistManager() 
	{
		super("Radio24819_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
	 * file is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent ret = new Intent(LOAD, null, context, Radio24819_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		// Reads the file setStatus writes; the result is UNKNOWN when no status was ever stored.
		// valueOf needs a PlaylistStatus constant name, which is all setStatus stores.
		final SharedPreferences sp = context.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return ret;
	}
	
	/**
	 * Uses the persisted status, not the instance field, so callers need only a context and no
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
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
		// savePlaylist puts a saving loader in this field, so the loader is left alone while
		// status is SAVING and a write in progress is not cancelled. A pending or running
		// expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onHandleIntent takes one intent at a time, so a queued CANCEL would arrive only after
		// the job it should stop. Here, on the main thread, it flags the running loader or
		// expander at once. The intent still goes to super and later reaches the empty CANCEL
		// branch.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
			if (expander != null)
				expander.cancel();
			
			stopSelf();	
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is 1000*60*60*24 = 86,400,000 ms, one day;
				// createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A null or empty filename skips loading and broadcasts ERROR with ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading returns, through the flag or the
					// loader or expander; a cancelled result is dropped and ERROR goes out with
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								final Intent successIntent = new Intent();
								successIntent.setAction(PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success, so a failed or stale
								// load keeps the previous playlist.
								currentPlaylist = newPlaylist;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								
								broadcastManager.sendBroadcast(successIntent);
							}
						}
						else
						{
							// A null result that was not cancelled carries the status loadPlaylist
							// set, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
							// tell these cases apart.
							final Intent successIntent = new Intent();
							successIntent.setAction(PLAYLIST_NOT_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							successIntent.putExtra(EXTRA_STATUS, status.name());
							successIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(successIntent);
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
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the whole expansion works from one snapshot even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				final Playlist newPlaylist;
				final String playlistId;

				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it and broadcasts ERROR with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that came before this request started stops it before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						newPlaylist = null;
						return;
					}
					else
						newPlaylist = expandPlaylist(basePlaylist, filesResId, titlesResId, descrsResId, typesResId);

					// A cancel during expandPlaylist is noticed only here, after build has
					// returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						final Intent successIntent = new Intent();
						successIntent.setAction(PLAYLIST_EXPANDED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						
						broadcastManager.sendBroadcast(successIntent);

						// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers see the
						// expansion first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				// Writes whatever currentPlaylist holds; when it is null the save fails with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);		
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// Only targeted at service through calling onStartCommand and not onHandleIntent
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file loads without cancellation and is fresh enough.
	 * Otherwise it returns null after recording the reason in status. A cancelled load sets no
	 * status here, and onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try 
			{
				// now is read before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age passes the limit, status becomes STALE and null is returned. A
					// timestamp later than now gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// File outdated
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService learns of the fresh playlist before onHandleIntent stores
						// it in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(ret);
					}
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnf)
			{
				// Caught before the general IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Builds a new playlist with the base's id and name, copies its description, author, image URL
	 * and album, and adds tracks from four string arrays. Each id must name a string-array
	 * resource, or getStringArray throws Resources.NotFoundException; the extras default to 0.
	 * Null is returned when basePlaylist or the resources are missing.
	 */
	private Playlist expandPlaylist(final Playlist basePlaylist, final int filesResId, final int titlesResId, final int descrsResId, final int typesResId)
	{
		Playlist ret = null;

		if (basePlaylist != null)
		{
			final Resources res = getResources();

			if (res != null)
			{
				// Kept in the field before building, so onStartCommand or onDestroy can cancel it
				// mid-build.
				expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
				
				if (expander != null)
				{
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descrs = res.getStringArray(descrsResId);
					final String[] types = res.getStringArray(typesResId);

					expander.description = basePlaylist.description;
					expander.author = basePlaylist.author;
					expander.imageUrl = basePlaylist.imageUrl;
					expander.album = basePlaylist.album;
					final Playlist.PlaylistBuilder builder = expander.addTracks(files, titles, descrs, types);
					ret = builder.build();
				}
			}
		}

		return ret;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. A successful write sets SAVED,
	 * broadcasts PLAYLIST_SAVED and returns early. Every other path, an IOException included, ends
	 * below with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
							
			// Replaces the loader field, so a later CANCEL marks this saving loader cancelled,
			// while onDestroy skips it during SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);			
	
					final Intent successIntent = new Intent();
					successIntent.setAction(PLAYLIST_SAVED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					successIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(successIntent);
					
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
					
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError reads it, so each caller sets the status
	 * before broadcasting. commit writes at once, so the static readers see the new value when
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences sp = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length()-1), Context.MODE_PRIVATE);

		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are attached only when non-null, so expansion errors carry the id
	 * and load or save errors carry the filename.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}

}
