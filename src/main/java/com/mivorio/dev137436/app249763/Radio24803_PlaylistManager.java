/*
 * Runs playlist work on the IntentService worker thread in response to action intents: it loads a
 * playlist from a file, expands the current one with tracks from string-array resources, or saves
 * it. Results go out as local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * Expansion and saving work from the static currentPlaylist, which a successful load or expansion
 * or setCurrentPlaylist sets, and an expansion can chain into a save. Each step records progress
 * through updateStatus, which the static query methods read back from shared preferences. CANCEL
 * is caught in onStartCommand on the main thread, and it marks the running loader and expander.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app249763.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app249763.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio24803_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
     * matches actions and broadcasts but not extras.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Mirrors the status persisted by updateStatus. Volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. EXPAND and SAVE read it as their source
     * playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio24803_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, unlike the one-day
		// default used when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IO error.
	 * Cancellation returns without changing the status, and hasFailed() sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// The loader is stored in the field, not a local, so onStartCommand and onDestroy can mark
		// it cancelled while load runs.
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
	        try {
				// The time is taken before loading, so age is measured from the start of the
				// request and not from when the read ended.
				long start = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) updateStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example: start 1,000,000 and timestamp 400,000 give a difference of 600,000,
				// which is fresh under a one-day limit of 86,400,000. A file timestamp later than
				// start gives a negative difference, which is treated as stale.
				long difference = start - playlistFile.timestamp;
				if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in updateStatus, or readers see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename still reaches broadcastError and is sent as an empty extra. A null
		// filename omits the extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
        try {
        	// Replacing playlistFile with the saving loader lets a CANCEL arriving now mark this
        	// loader. onDestroy leaves it alone while status is SAVING.
        	playlistFile = new PlaylistLoader(playlist);
    		if (playlistFile == null) return;
    		playlistFile.save(this, filename);
    		updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
            // Sent only after save returns without an IOException, so receivers of SAVED can rely
            // on the file having been written.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) { 
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Keeps the status in memory and persists it so other components can query it.
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so any component calling readStatus after this
				// returns sees the new value.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns which failure happened only from this status, so callers must call
		// updateStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Radio24803_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio24803_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here, so callers treat an expansion as still loading the
		// playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio24803_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio24803_PlaylistManager() {
		super("Radio24803_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while a save is in progress. The expander is cancelled
		// while it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				// Sets the loader state directly. The loader is expected to stop once it sees this
				// state.
				playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
	protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time, in arrival order, on a single
        // worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename never reaches the loader. It is reported as
                // ERROR_LOADING with an error broadcast.
                if (null != filename && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                	// Cancellation is checked before the result, so a cancel that lands after a
                	// successful load still reports CANCELLED_LOADING and discards the playlist.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
                        if (playlist != null) {
	                        Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Stored before the broadcast goes out, so receivers calling
	                		// getCurrentPlaylist already get the new playlist.
	                		currentPlaylist = playlist;
	                		broadcast.putExtra(EXTRA_FILENAME, filename);
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
                        }
                	} else {
                        Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Carries the status that loadPlaylist left.
                		broadcast.putExtra(EXTRA_STATUS, status.name());
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                	}
                } else {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                	String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set. savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                		expandedPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                    	if (resources != null) {
                    		// The builder keeps the source id and name. The metadata below is
                    		// copied field by field, so fields not listed here are not carried
                    		// over.
                    		expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                            	String[] files = resources.getStringArray(filesResId);
                            	String[] titles = resources.getStringArray(titlesResId);
                            	String[] descriptions = resources.getStringArray(descriptionsResId);
                            	String[] trackTypes = resources.getStringArray(trackTypesResId);
                            	expander.author = sourcePlaylist.author;
                        		expander.link = sourcePlaylist.link;
                        		expander.description = sourcePlaylist.description;
                        		expander.category = sourcePlaylist.category;
                        		// The four resource arrays are passed as parallel lists to
                        		// addTracks.
                        		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();                                    	
                            }
                    	}
                    }
                    // The status test stops a second CANCELLED_EXPANDING broadcast when the
                    // cancelled-flag branch above has already reported one.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, sourcePlaylist.id);
                	} else if (expandedPlaylist != null) {
                		updateStatus(PlaylistStatus.EXPANDED);
                    	// AudioService receives the expanded playlist, and this happens before
                    	// currentPlaylist is replaced.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
	                        Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// As with loading, the expanded playlist becomes current before the
	                		// broadcast, so a save that follows writes the expanded version.
	                		currentPlaylist = expandedPlaylist;
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
                        }
	                	// Runs after the EXPANDED broadcast, so listeners see EXPANDED before
	                	// SAVED or the save error.
	                	if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                	} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or replaces it with ERROR_SAVING
                // at once for invalid input.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		// This flag is read by onHandleIntent on the worker thread after the load, and
        		// before the expansion builds.
        		cancelled = true;
        		if (playlistFile != null) playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null) expander.cancel();
        		// Requests that the service stop, which leads to onDestroy and its own
        		// cancellation of pending or running work.
        		stopSelf();
            }
		}
		// The superclass still queues this intent, including CANCEL. onHandleIntent ignores CANCEL
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
