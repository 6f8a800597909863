/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time on
 * the IntentService worker thread. Cancel requests are caught on the main thread in onStartCommand
 * before they are queued. Each request moves a status through setStatus, which keeps it in a
 * volatile field and commits it to shared preferences so other components can poll it through
 * readStatus and the is... helpers. The playlist from a load or expansion is kept in a static
 * field, handed to AudioService, and announced by local broadcast. Expansion builds on that
 * playlist and can chain into a save.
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

public class Radio24812_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; loads and expansions replace it, and expand
	 * and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError and the not-loaded broadcast report its value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The builder and loader of the request in progress, kept in fields so the main thread can
	 * mark them cancelled while the worker is blocked in them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel request; it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
   
    public Radio24812_PlaylistManager()
    {
        super("Radio24812_PlaylistManager");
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
    	// While saving, the loader field holds the save's loader, so it is not marked cancelled
    	// and the save is left to run.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if ((loader != null) && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    		expander.cancel();    	
    	
    	super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {	    	
    	// Runs on the main thread before the intent is queued, so a cancel reaches the running
    	// loader or builder at once instead of waiting behind the current request.
    	if ((intent != null) && (Action_Cancel.equals(intent.getAction())))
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

	private static final String Action_Base = "com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.";
    
    private static final String Action_Expand = Action_Base + "action.EXPAND";
    private static final String Action_Load = Action_Base + "action.LOAD";
    private static final String Action_Save = Action_Base + "action.SAVE";
    private static final String Action_Cancel = Action_Base + "action.CANCEL";
    
    private static final String Broadcast_PlaylistLoaded = Action_Base + "broadcast.PLAYLIST_LOADED";
    private static final String Broadcast_PlaylistNotLoaded = Action_Base + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String Broadcast_PlaylistExpanded = Action_Base + "broadcast.PLAYLIST_EXPANDED";
    private static final String Broadcast_PlaylistSaved = Action_Base + "broadcast.PLAYLIST_SAVED";
    private static final String Broadcast_Error = Action_Base + "broadcast.ERROR";
    
	private static final String Extra_Filename = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	private static final String Extra_MaxAgeMillisecs = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String Extra_FilesResId = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
	private static final String Extra_TitlesResId = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
	private static final String Extra_DescriptionsResId = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String Extra_TrackTypesResId = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String Extra_PlaylistId = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
	private static final String Extra_Status = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
    private static final String Extra_SaveAfterExpanding = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent intent = new Intent(Action_Load, null, c, Radio24812_PlaylistManager.class);  
		intent.putExtra(Extra_Filename, filename);
		intent.putExtra(Extra_MaxAgeMillisecs, 0L);
		
		return intent;
	}
	
	public static String getPrefix()
	{
		return Action_Base;
	}
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (Action_Load.equals(action))
    		{
    			setStatus(PlaylistStatus.LOADING);
    			String f = intent.getStringExtra(Extra_Filename);
    			// defaults to one day
    			long maxAgeMillisecs = intent.getLongExtra(Extra_MaxAgeMillisecs, 86400000L);
    			
    			// A missing or empty name skips the loader; when f is null the error broadcast
    			// carries no filename.
    			if ((f == null) || "".equals(f))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(f, null);
    			}
    			else
    			{
	    			Playlist loaded = loadPlaylist(f, maxAgeMillisecs);
	    			
	    			// A cancel only marks the loader or builder, so the outcome is checked after
	    			// loadPlaylist returns; a cancelled load reports CANCELLED_LOADING even if a
	    			// playlist came back.
	    			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(f, null);
	    			}
	    			else
	    			{
		    			// On null, the broadcast's status extra holds whatever loadPlaylist left:
		    			// STALE, NOT_FOUND or ERROR_LOADING.
		    			if (loaded != null)
		    			{
		    		        Intent loadedIntent = null;
		    		        if (loaded != null)
		    		        {
		    		            loadedIntent = new Intent();
		    		            loadedIntent.setAction(Broadcast_PlaylistLoaded);
		    		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		            
		    		            // Set only on a successful, uncancelled load, so a failed load
		    		            // keeps the previous playlist.
		    		            currentPlaylist = loaded;
		    		            loadedIntent.putExtra(Extra_Filename, f);
		    		            loadedIntent.putExtra(Extra_PlaylistId, loaded.id);
		    		        }
		    		        
		    		        if (loadedIntent != null)
		    		        	broadcastManager.sendBroadcast(loadedIntent);
		    			}
		    			else
		    			{
		    				Intent notLoadedIntent = new Intent();
			    			notLoadedIntent.setAction(Broadcast_PlaylistNotLoaded);
			    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
			    			notLoadedIntent.putExtra(Extra_Status, status.name());
			    			notLoadedIntent.putExtra(Extra_Filename, f);
			    			
			    			broadcastManager.sendBroadcast(notLoadedIntent);	
		    			}
	    			}
    			}
    		}
    		else if (Action_Expand.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist basePlaylist = currentPlaylist;
    			
    			if (basePlaylist != null)
    			{
        			final String basePlaylistId = basePlaylist.id;
        			
	    			// Each id defaults to 0 when absent, and getStringArray throws
	    			// Resources.NotFoundException for an id that is not an array resource, so
	    			// callers must pass all four.
	    			final int filesResId = intent.getIntExtra(Extra_FilesResId, 0);	    			
	    			final int titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
	    			final int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
	    			final int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);
	    			
	    			final String newFilename = intent.getStringExtra(Extra_Filename);
	    			// Needs the flag and a filename that is not empty; a null filename passes this
	    			// test, but savePlaylist then rejects it with ERROR_SAVING.
	    			final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(Extra_SaveAfterExpanding, false);

	    			Playlist newPlaylist = null;
	    			if (cancelled)
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, basePlaylist.id);
		    			return;
	    			}
	    			else if (basePlaylist != null)
	    			{
	    				Resources r = getResources();
	    				if (r != null)
	    				{           
			    			expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);         
			    			if (expander != null)
			    			{
				    			String[] files = r.getStringArray(filesResId);
				    			String[] titles = r.getStringArray(titlesResId);
				    			String[] descriptions = r.getStringArray(descriptionsResId);
				    			String[] trackTypes = r.getStringArray(trackTypesResId);
				    			
				    			// The builder's constructor takes only id and name, so the other
				    			// playlist fields are copied from the base here.
				    			expander.description = basePlaylist.description;
				    			expander.imageUrl = basePlaylist.imageUrl;
				    			expander.author = basePlaylist.author;
				    			expander.link = basePlaylist.link;
				    			
				    			newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
	    				}
	    			}
	    			
	    			// Tested before the result, so a builder cancelled mid-build reports
	    			// CANCELLED_EXPANDING even if build returned a playlist.
	    			if ((expander != null) && (expander.isCancelled()))
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, basePlaylistId);
	    			}
	    			else if (newPlaylist != null)
	    			{
	    				setStatus(PlaylistStatus.EXPANDED);
	    				
	    				// AudioService is given the expanded playlist before currentPlaylist is
	    				// replaced.
	    				AudioService.onPlaylistExpanded(newPlaylist);
	    				
		    			Intent expandedIntent = null;
				        if (newPlaylist != null)
				        {
				        	expandedIntent = new Intent();
				        	expandedIntent.setAction(Broadcast_PlaylistExpanded);
				        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				        	currentPlaylist = newPlaylist;
				        	expandedIntent.putExtra(Extra_PlaylistId, newPlaylist.id);
				        }
				        
				        if (expandedIntent != null)
				        	broadcastManager.sendBroadcast(expandedIntent);
				        
				        // Runs after the expanded broadcast, so listeners hear of the new playlist
				        // first; status then goes to SAVING and on to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding)
				        	savePlaylist(newPlaylist, newFilename);
	    			}
	    			else
	    			{
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, basePlaylistId);
	    			}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (Action_Save.equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(Extra_Filename));
    		}
    		else if (Action_Cancel.equals(action))
    			; // cancelling is handled in onStartCommand
    	}
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is within the age
     * limit; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String f, long maxAgeMillisecs)
    {
        Playlist loaded = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
    		try
    		{
    			final long started = System.currentTimeMillis();
    			loader.load(this, f);
    			
    			// If the loader is cancelled, status stays LOADING; if it failed without throwing, it
    			// becomes ERROR_LOADING. Either way null is returned.
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
    				// Age runs from the loader's timestamp to the start of this load. Example:
    				// started 1,000,000 and timestamp 900,000 give 100,000 ms, under the one-day
    				// default, so FRESH; a timestamp after the start gives a negative age, which
    				// is STALE unless the limit is 0 or less.
    				final long age = started - loader.timestamp;
    				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
    				{
    					loaded = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(loaded);
    				}
    				else
    					setStatus(PlaylistStatus.STALE);
    			}
    			else if (loader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to report NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return loaded;
    }

    private static final String Prefs_Name = "com.mivorio.dev137436.app249763.Radio24812.PlaylistManager";
    private static final String Prefs_Status = "STATUS";
    
    /**
     * Lets any component read the status last committed by setStatus without binding to the
     * service, or UNKNOWN if none was stored. The text goes to valueOf, so it must be a
     * PlaylistStatus constant name, which is what setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sp = cw.getSharedPreferences(Prefs_Name, MODE_PRIVATE); 
        if ((sp != null) && (sp.contains(Prefs_Status)))
        {
        	String statusName = sp.getString(Prefs_Status, PlaylistStatus.UNKNOWN.name());
        	
        	status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
 
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Updates the field first, then uses commit, which writes synchronously, so a readStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
    	status = value;
    	
    	SharedPreferences sp = getSharedPreferences(Prefs_Name, MODE_PRIVATE); 
        if (sp != null)
        {
        	SharedPreferences.Editor e = sp.edit();
        	if (e != null)
        	{
        		e.putString(Prefs_Status, value.name());
        		e.commit();
        	}
        }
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
     * Replaces the loader field with one wrapping the playlist, so a cancel during the save
     * targets this save. Invalid arguments or an IOException end in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
    	if ((playlist != null) && (filename != null) && 
    			!"".equals(filename))
    	{
			setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    	
    		if (loader == null)
    			return;
    		
			try
			{
				loader.save(this, filename);
				saved = true;
				
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(Broadcast_PlaylistSaved);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
				savedIntent.putExtra(Extra_Filename, filename);
				
				broadcastManager.sendBroadcast(savedIntent);		
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
    	
    	if (!saved)
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }
    
    /**
     * Reports the current status field, so callers set the failing status first; filename and
     * playlist id are added only when given, so load, save and expand errors share one broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(Broadcast_Error);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);	
    	errorIntent.putExtra(Extra_Status, status.name());
    	
    	if (filename != null)
    		errorIntent.putExtra(Extra_Filename, filename);
    	
    	if (playlistId != null)
    		errorIntent.putExtra(Extra_PlaylistId, playlistId);    		
    			
    	broadcastManager.sendBroadcast(errorIntent);		
    }
}
