package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, so a cancel request is picked up in
 * onStartCommand instead. Status is also written to SharedPreferences so other components can read
 * it through readStatus without binding to the service.
 */
public class Radio24821_PlaylistManager extends IntentService {
	
	/**
	 * Action that can be sent via Intent to tell manager to load a playlist.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Intent extra containing the filename of the XML file to load.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra containing the maximum age, in milliseconds, of a saved playlist that will still be
	 * loaded. Any playlist that is older than this will not be loaded. Use a value of zero to indicate
	 * that a saved playlist should be loaded regardless of its age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Action that can be sent via Intent to tell manager to expand a playlist.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Action that can be sent via Intent to tell manager to save a playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Intent extra containing the resource IDs from which a playlist should be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Action that can be sent via Intent to tell manager to cancel any current action. A cancelled
	 * load or expansion is reported through an error broadcast.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Name of the SharedPreferences file used by this manager.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev137436.app249763.Radio24821.PlaylistManager";
	
	/**
	 * Name of the preference key used to store the manager's current status.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Name of receivable broadcasts for reporting manager events.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Intent extra containing the name of the manager's status.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
	
	/**
	 * Intent extra containing the id of the playlist concerned.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used to communicate the last known status of the PlaylistManager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance and is shared by load, expand, save
	 * and the static accessors. It is only replaced after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Object used to send local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Radio24821_PlaylistManager() {
		super("Radio24821_PlaylistManager");
	}
	
	/**
	 * Creates an Intent that, when received by the PlaylistManager, will cause an existing XML file to be loaded
	 * regardless of its age.
	 *  
	 * @param context	The context in which the Intent is being created.
	 * @param filename	The name of the file from which the playlist should be loaded.
	 * @return	An Intent ready to be used to request that the PlaylistManager load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24821_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check. An intent that lacks this extra gets a one-day limit in
		// onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Creates a new loader and uses it to load a playlist from disk.
	 * 
	 * @param filename		The name of the file from which the playlist should be loaded.
	 * @param maxAgeMillis	The maximum age of the playlist in milliseconds. If the loaded file is older than this age it
	 * 						will be discarded. A value of zero indicates that the file should be loaded regardless of its age.
	 * @return	The playlist that has been loaded, null if the file couldn't be loaded or was too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Any maxAgeMillis of zero or less means no limit. Otherwise a timestamp in
					// the future (negative age) is rejected. With a one-day limit of 86,400,000
					// ms, a file saved 2 h ago (age 7,200,000) loads, while one saved 25 h ago is
					// marked STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * If the stored string is not a PlaylistStatus constant name, valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix shared by the manager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
    	// an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader field lets a CANCEL during a save reach the saving loader.
        	// onDestroy, however, skips it while status is SAVING.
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
	    			return;
        		} catch (IOException e) {
					e.printStackTrace();
				}
        	} else {
        		return;
        	}
        }
    	// Reached for invalid arguments or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PREF_KEY_STATUS, status.name());
	    		// commit writes synchronously, so a readStatus call made right after this returns
	    		// sees the new value.
	    		editor.commit();
	    	}
	    }
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so callers set the status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
   
    /**
     * @param contextWrapper	The object attempting to read the stored status.
     * @return true if the stored status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param contextWrapper	The object attempting to read the stored status.
     * @return true if the stored status is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param contextWrapper	The object attempting to read the stored status.
     * @return true if the stored status is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy. Loads and expansions are.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A missing extra means a one-day maximum age.
	            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            
	            if (filename != null && !"".equals(filename)) {
	            	
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
	            	
	            	// If we were cancelled we don't successfully complete the load.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            		
	            	} else if (playlist != null) {
	            		
	            		if (playlist != null) {
	            			Intent broadcast = new Intent();
	            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = playlist;
	            			broadcast.putExtra(EXTRA_FILENAME, filename);
	            			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcaster.sendBroadcast(broadcast);
	            		}
	            		
	            	} else {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		broadcast.putExtra(EXTRA_STATUS, status.name());
	            		broadcast.putExtra(EXTRA_FILENAME, filename);
	                	broadcaster.sendBroadcast(broadcast);
	            	}
	            
	            } else {
	            	
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	            }
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the source
				// partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist; 
				if (sourcePlaylist != null) {
					Resources res;
					Playlist playlist = null;
					final String sourcePlaylistId = sourcePlaylist.id; 
					// All four resource IDs must be supplied. getStringArray throws
					// Resources.NotFoundException for the default of 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if ((res = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.link = sourcePlaylist.link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked before the result, so a cancel during build wins even if a playlist
					// was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notified with the expanded playlist before it replaces currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
	        			if (playlist != null) {
	        				Intent broadcast = new Intent();
	        				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = playlist;
	        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				broadcaster.sendBroadcast(broadcast);
	        			}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see CANCEL only after
			// the current work finished. The intent still reaches super and is queued, but
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				}
				if (expander != null) {
					expander.cancel(); 
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
