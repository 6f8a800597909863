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
 * ╔═══════════════════════════════════════════════════╗
 * ║ Playlist related metadata and operations.         ║
 * ╟───────────────────────────────────────────────────╢
 * ║ All interaction with the service is made using    ║
 * ║ intents.                                          ║
 * ║                                                   ║
 * ║ Calling application should always register to     ║
 * ║ receive broadcasts from this service.             ║
 * ║                                                   ║
 * ╚═══════════════════════════════════════════════════╝
 */
public class Radio24823_PlaylistManager extends IntentService {
	/**
	 * Current status of playlist.
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Local broadcast manager to send messages to any registered activities.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Indicates whether the PlaylistManager service has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Most recently loaded playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * Temporary variable to hold playlist loader, so it can be cancelled
     * if required.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Temporary variable to hold playlist builder, so it can be cancelled
     * if required.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
	/**
	 * Creates an IntentService for playlist manager.
	 */
	public Radio24823_PlaylistManager() {
		// The simple class name names the single worker thread, so intents are handled one at a
		// time in the order they arrive.
		super(Radio24823_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an {@code Intent} to load a playlist file, regardless of its age.
	 * @param context the calling context
	 * @param filename the playlist file to load
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.LOAD", null, context, Radio24823_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this load ignores how old the
		// file is.
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param filename filename containing playlist data.
	 * @param maxAgeMillisecs maximum age of playlist, in milliseconds; if the
	 * playlist is older than this, it will not be loaded (returns {@code null})<br>
	 * Ignored if 0 or negative. 
	 * @return the loaded playlist, or {@code null} if not loaded.<br>
	 * Note this may also return {@code null} if loading the playlist was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
        
        // Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark it
        // cancelled while open or load is still running here.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// Look for a 'recent' cache copy
        		long now = System.currentTimeMillis();
            	// The current time is read before opening, so time spent in open does not count
            	// toward the age.
            	playlistLoader.load(this, filename);
            	// If open was cancelled, null is returned and the status stays LOADING as set by
            	// the caller; the caller checks for cancellation itself. A failed open stores
            	// ERROR_LOADING.
            	if (!playlistLoader.isCancelled() &&
            	    !playlistLoader.hasFailed()) {
	            	// A timestamp 1000 ms before now gives an age of 1000. A timestamp in the
	            	// future gives a negative age, which the next check also treats as stale.
	            	long age = now - playlistLoader.timestamp;
	            	
	                // Playlist older than maximum age
	                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
	                	// With the default of 86400000 ms, a file 90000000 ms old is reported
	                	// STALE and is not loaded.
	                	setStatus(PlaylistStatus.STALE);
		                return playlist;
	                }
	            	
	            	// FRESH is stored only after load returns, and AudioService is told before the
	            	// caller broadcasts PLAYLIST_LOADED.
	            	playlist = playlistLoader.getPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	AudioService.onPlaylistLoaded(playlist);
            	}
            	else if (playlistLoader.hasFailed()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
        	}
        	catch (FileNotFoundException e) {
        		// A missing file gets its own status, and the caller then sends
        		// PLAYLIST_NOT_LOADED rather than an error broadcast.
        		playlist = null;
        		setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        		playlist = null;
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
	
		return playlist;
	}
	
	/**
	 * Reads the status from shared preferences.
	 * @param context a context to read preferences from.
	 * @return the stored status, or {@code UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        // This is the same preferences file and key that setStatus writes, so callers see the last
        // status the service stored even while it is not running.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
        	// The stored string is an enum name written by setStatus, and valueOf only accepts an
        	// exact constant name.
        	status = PlaylistStatus.valueOf(prefs.getString(
        		"STATUS",
        		PlaylistStatus.UNKNOWN.name()));
        }
        
		return status;
	}
	
	/**
	 * Gets the name prefix used by this service's actions.
	 * @return the name prefix.
	 */
	public static String getPrefsName() {
		// This ends with a dot, so it is not the same string as the preferences file name used by
		// readStatus and setStatus.
		return "com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.";
	}
	
	/**
	 * Sets the last playlist.
	 * @param playlist
	 */
	static void setLastPlaylist(Playlist playlist) {
		// The field is static, so it is shared by every instance for the life of the process, and
		// EXPAND and SAVE both read it.
		lastPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastMessage;
		// Starts true, so a null playlist, a null or empty filename, or an IOException all end in
		// ERROR_SAVING and an error broadcast.
		boolean error = true;

		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
		    playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
		        try {
					// SAVED is stored only when save returns without throwing.
					playlistLoader.save(this, filename);
					error = false;
				    setStatus(PlaylistStatus.SAVED);
					
					// Broadcast successful save message
					broadcastMessage = new Intent();
				    broadcastMessage.setAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastMessage);
				}
		        catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	    if (error) {
			// Broadcast error message
		    setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, and broadcastError then leaves out the FILENAME
			// extra.
			broadcastError(filename, null);
	    }
	}
	
	/**
	 * Sets the status, and stores it in shared preferences.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Update status
	    this.status = status;
	    
	    // Store in preferences
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager", Radio24823_PlaylistManager.this.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		// commit writes before returning, so readStatus in another component sees the new
	    		// status straight away. It runs on the worker thread, not the main thread.
	    		editor.commit();
	    	}
	    }
	}
	
	/**
	 * Broadcasts an error code message to any registered activity.
	 * @param filename the filename of the playlist file.
	 * @param playlistId the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastMessage = new Intent();
	    broadcastMessage.setAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.ERROR");
	    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the message is built, so callers must store the error status
		// before calling this.
		broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
		broadcastManager.sendBroadcast(broadcastMessage);
	}
	
	/**
	 * Gets the most recently loaded playlist.
	 * @return
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Gets whether the playlist is currently being expanded.
	 * 
	 * @param context a context to read preferences from.
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist is currently being loaded.
	 * 
	 * @param context a context to read preferences from.
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return ((status == PlaylistStatus.LOADING) ||
		        (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gets whether the playlist is currently being saved.
	 * 
	 * @param context a context to read preferences from.
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can save afterwards.
		return ((status == PlaylistStatus.SAVING) ||
		        (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		// Every broadcast goes through broadcastManager, so it must exist before any intent is
		// handled.
		super.onCreate();
		
        // Create the local broadcast manager to send messages to any
		// registered activities
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress still finishes.
		if ((status != PlaylistStatus.SAVING) &&
		    (playlistLoader != null) &&
		    ((playlistLoader.isPending()) ||
		     (playlistLoader.isRunning()))) {
    		// Cancel loading playlist if not already loaded
    		// (but not saving)
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((playlistExpander != null) &&
    	    ((playlistExpander.isPending()) ||
    	     (playlistExpander.isRunning()))) {
    		// Cancel playlist builder if not already built
    		playlistExpander.cancel();
    	}
    	
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();

	        // Load a playlist
	        if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.LOAD".equals(action)) {
	        	Intent broadcastMessage;
		    	// LOADING is stored before the extras are checked, so even a rejected request
		    	// passes through LOADING.
		    	setStatus(PlaylistStatus.LOADING);
		            
	        	// Get extras
	        	final String filename = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
	        	// 86400000 ms is 24 hours and applies when the extra is absent; createLoadIntent
	        	// passes 0 to turn the check off.
	        	final long maxAgeMillisecs = intent.getLongExtra(
	        	    "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS",
	        	    86400000L);
	            
	            // Check the filename has been supplied
	            if ((filename == null) || ("".equals(filename))) {
	    	    	// Both a null and an empty filename end here, with FILENAME left out of the
	    	    	// broadcast when it is null.
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            }
	            else {
		        	// Load the playlist
		            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            
		            // Any of the three counts as cancelled: the service-wide flag, the loader, or
		            // the builder.
		            if (cancelled ||
		            	((playlistLoader != null) && playlistLoader.isCancelled()) ||
		            	((playlistExpander != null) && playlistExpander.isCancelled())) {
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		            }
		            // Loading was successful if playlist is not null
		            else {
		                if (playlist != null) {
		            		// Broadcast loaded message
		            		if (playlist != null) {
		                	    broadcastMessage = new Intent();
		                	    broadcastMessage.setAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                	    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		                        // lastPlaylist is set before the broadcast, so receivers can call
		                        // getLastPlaylist.
		                        lastPlaylist = playlist;
		                        broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		                        broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	    broadcastManager.sendBroadcast(broadcastMessage);
		            		}
		                }
		                else {
		        	    	// Broadcast a not loaded message
		        	    	broadcastMessage = new Intent();
		        	        broadcastMessage.setAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        	        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		        			// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
		        			// ERROR_LOADING.
		        			broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
		        	        broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		        	        broadcastManager.sendBroadcast(broadcastMessage);
		                }
		            }
	            }
	        }
	        // Expand a playlist
	        else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.EXPAND".equals(action)) {
		        Playlist playlist = null;
	            String playlistId = null;

		    	// While EXPANDING is stored, isLoading and isSaving both return true.
		    	setStatus(PlaylistStatus.EXPANDING);
	            
	        	// Get the playlist
		        playlist = lastPlaylist;
		        // Expansion starts from whatever playlist the last LOAD or EXPAND left in the
		        // static field.
		        if (playlist != null) {
	                playlistId = playlist.id;
	                
		        	// Get playlist resource IDs
		            final int filesResId =
			        	    intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", 0);
		            final int titlesResId =
				        	    intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", 0);
		            final int descriptionsResId =
				        	    intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            final int trackTypesResId =
				        	    intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            
		            final String filename = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
		            // An empty filename turns off saving. A null filename does not, and
		            // savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = (("".equals(filename)) ? false :
		            	intent.getBooleanExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		            
		        	// Expand the playlist
		            if (cancelled) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			playlist = null;
		            }
		            else if (playlist != null) {
		                // Expand playlist
		            	Resources resources = getResources();
		                if (resources != null) {
			            	// The new playlist copies the id, title and metadata below, but holds
			            	// only the tracks from the four resource arrays.
			            	playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	
			            	if (playlistExpander != null) {
				                String[] filesArray =
				                	resources.getStringArray(filesResId);
				                String[] titlesArray =
				                	resources.getStringArray(titlesResId);
				                String[] descriptionsArray =
				                	resources.getStringArray(descriptionsResId);
				                String[] trackTypesArray =
				                	resources.getStringArray(trackTypesResId);
					            
			                    playlistExpander.description = playlist.description;
			                    playlistExpander.author = playlist.author;
			                    playlistExpander.imageUrl = playlist.imageUrl;
			                    playlistExpander.link = playlist.link;

					            playlist = playlistExpander.
					                addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
					                .build();
			            	}
			            	else {
			            		playlist = null;
			            	}
		                }
		                else {
		                	playlist = null;
		                }
		            }
		            
	            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	    		    	// Playlist expand was cancelled
	    			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else {
		                if (playlist != null) {
				            setStatus(PlaylistStatus.EXPANDED);
	
			            	// Post-processing of the expanded playlist
		                	AudioService.onPlaylistExpanded(playlist);
		                	
		                    if (playlist != null) {
			            		// Broadcast a successful playlist expanding message
			            	    Intent broadcastMessage = new Intent();
			            	    broadcastMessage.setAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            	    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                            	// lastPlaylist is replaced before the broadcast, so receivers read
                            	// the expanded playlist.
                            	lastPlaylist = playlist;
	            	            broadcastMessage.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			            	    broadcastManager.sendBroadcast(broadcastMessage);			            	    
		                    }
	
			                if (saveAfterExpanding) {
			                	// This runs after PLAYLIST_EXPANDED was sent, so the status moves
			                	// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			                	savePlaylist(playlist, filename);
			                }
		                } else if (!cancelled) {
					        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		                }
	            	}
		        }
		        else {
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
		        }
	        }
	        // Save playlist
	        else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.SAVE".equals(action)) {
	        	// This saves whatever lastPlaylist holds; savePlaylist stores SAVING again and
	        	// reports an error when it is null.
	        	setStatus(PlaylistStatus.SAVING);
	            // Save the playlist
	            savePlaylist(
	            	lastPlaylist,
	            	intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME"));
	        }
	        // Cancel current playlist operation
	        else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
	        }
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        	// onStartCommand runs on the main thread before the intent is queued, so the
	        	// cancel reaches the running job instead of waiting behind it.
	        	cancelled = true;
	        	
	        	// Cancel loader
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	// Cancel builder
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	
	        	// Stopping the service runs onDestroy, and intents still queued are not handled.
	        	stopSelf();
	        }
	    }
	    
	    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
