/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. It keeps the latest playlist in a static field. It records
 * progress as a PlaylistStatus, both in a volatile field and in private shared preferences under
 * "STATUS", so the static helpers can read it from any ContextWrapper. onHandleIntent picks LOAD,
 * EXPAND or SAVE by action name. EXPAND rebuilds the current playlist from four string-array
 * resources and may then save it. CANCEL is caught in onStartCommand instead, so it can flag the
 * running loader or expander while another intent is still being handled.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92959_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance. It is written by successful LOAD and EXPAND and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

    public Radio92959_PlaylistManager() {
        super("Radio92959_PlaylistManager");
    }

    /**
     * MAX_AGE is set to 0, so loadPlaylist skips its age check and accepts the stored file however
     * old it is. Without this extra, onHandleIntent would use its one-day default instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
    	android.content.Intent loadIntent = new android.content.Intent(getActionPrefix() + "action.LOAD", null, packageContext, Radio92959_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. It sets the
     * matching status, except on cancellation, where the status stays at the LOADING set by
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			PlaylistStatus errorStatus = null;
	    	try {
	    		long beforeLoad = System.currentTimeMillis();
	        	loader.load(this, filename);
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
					// The age is measured from just before the load. For example, beforeLoad 10000
					// and timestamp 4000 give an age of 6000, which is STALE if maxAgeMillis is
					// 5000. A negative age, from a timestamp later than beforeLoad, also counts as
					// stale.
					long age = beforeLoad - loader.timestamp;
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
	        			playlist = null;
	        		} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
	    	} catch (FileNotFoundException fnf) {
	    		errorStatus = PlaylistStatus.NOT_FOUND;
		    } catch (IOException e) {
	        	e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
	    	}
	    	if (errorStatus != null) {
	    		setStatus(errorStatus);
			}
    	}
   		return playlist;
    }

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * it to match.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The error flag stays true for a null playlist, a null or empty filename, or an IOException
	 * from save. Any of these ends in ERROR_SAVING and an error broadcast that carries the
	 * filename when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(Radio92959_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit(), which writes synchronously, so a getStatus call made right after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this. Every
	 * caller here does.
	 */
	private void broadcastError(String filename, String relativePath) {
		Intent loadError = new Intent();
		loadError.setAction(getActionPrefix() + "broadcast.ERROR");
		loadError.addCategory(Intent.CATEGORY_DEFAULT);
		loadError.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			loadError.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
		}
		if (relativePath != null) {
			loadError.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", relativePath);
		}
		broadcastManager.sendBroadcast(loadError);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call that sends broadcasts.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish. A load or an expand still pending or running
		// is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING. A null
				// filename adds no FILENAME extra to the error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked three ways: the flag set by CANCEL, and the
					// cancelled states of the loader and the expander.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(Radio92959_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
							playlistLoaded.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						} else {
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(Radio92959_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist stored: STALE, NOT_FOUND or
							// ERROR_LOADING.
							playlistNotLoaded.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoaded.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each id defaults to 0. Callers must supply real string-array ids, since
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					int filesId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
					// A null filename is not equal to "", so save can still be true. savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// These fields are copied by hand because the builder's
								// constructor takes only the id and the name.
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.category = playlist.category;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build(), so a CANCEL that arrives during the build reports
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(Radio92959_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// Saving happens after the EXPANDED broadcast. The status then moves from
						// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
		// the loader and expander even while the worker is busy. The intent is still passed to
		// super, so it is queued and ends up in onHandleIntent's empty CANCEL branch.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
