/*
 * An Android activity that shows one radio playlist in a RecyclerView, with play, pause and stop
 * controls. It drives playback through AudioService: it binds to the service to read its state,
 * and it sends commands as started-service intents. In onStart it binds the playback and cache
 * services and registers three local broadcast receivers, and onStop undoes each of these steps.
 * The playlist comes from one of two sources. It is either built directly from resource arrays,
 * or, when it is expandable, loaded or expanded by Radio24809_PlaylistManager, which hands back
 * the result through getLastPlaylist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The
 * fields playlist and audioService are read by almost every callback, so most methods first check
 * that both are present. The track-info fields survive recreation through the saved-state bundle.
 */
package com.mivorio.dev137436.app249763;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio24809 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Builds the per-instance callbacks (the two service connections, the blink timer and the
	 * progress ticker), because each one captures this activity's fields. The value -1 is the
	 * "none" marker that later checks test for pendingRequestCode, pendingItemPosition and
	 * autoPlayTrack.
	 */
	public Radio24809() {
		this.radioIndex = -1;
		this.pendingRequestCode = -1;
		this.pendingItemPosition = -1;
		this.streamMode = PlayerType.STREAM;
		this.toast = null;
		this.themeColor = 0xDFFFFFFF;
		this.textColor = 0xDFFFFFFF;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.showShareAction = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.rotation = -1;
		this.autoPlayTrack = -1;
		
		// Runs when the playback service binding completes. It refreshes the controls, brings the
		// service's playlist and the activity's playlist into agreement, and then carries out any
		// auto-play that was deferred until the service was available.
		playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// The service instance is read through the binder's reference; the null checks
				// below guard every later use of the result.
				ServiceBinder binder = (ServiceBinder) service;
				audioService = (AudioService) binder.serviceReference.get();
				serviceBound = true;
				// This is called before the playlist reconciliation below, so it only updates the
				// controls if the service is already playing a playlist that isSameAs this one.
				refreshPlaybackUi();
				if(audioService != null)
				{
					if(isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused)
						{
							// A paused track on this playlist makes the elapsed time blink again
							// after a rebind, for example after returning from another screen.
							if(blinkController != null)
								blinkController.start();
						}
					}
				}
				if(playlist != null && audioService != null) {
					Playlist oldList = audioService.getPlaylist();
					// If the service holds no playlist, or an empty one, it takes this activity's
					// playlist in player type 3 with auto-play off.
					if(oldList == null || oldList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else if(playlist.isSameAs(oldList)) {
						playlist = oldList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter oldAdapter = (PlaylistAdapter) recycler.getAdapter();
						if(oldAdapter != null)
							oldAdapter.setPlaylist(playlist);
					}
	
					// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
					// played once and then reset to -1 so that a later reconnect does not start it
					// again. autoPlayPending instead plays the first row.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if(autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		
		
		// The cache connection switches the service to the shared cache file first and then merges
		// this activity's own cache file into it. Both calls run on every connect.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCacheService = (AudioCacheService) binder.serviceReference.get();
				cacheBound = true;
				audioCacheService.changeCache("audio_cache.dat");
				audioCacheService.loadAndMerge("Radio24809_cache.dat");
			}
	
			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// A lost cache binding also drops the pending loader.
				pendingLoader = null;
			}
		};
		
		// Each tick flips the elapsed-time view. With blinkVisible false the view is made
		// invisible and the flag becomes true, so the next tick shows it again. The timer is
		// started while paused and stopped on every other state, each time leaving the view
		// VISIBLE.
		blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if(timeCurrentView != null) {
					if(blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Polls the service position once a second. The runnable reposts itself only while
		// isPlaying, so the loop ends on its own after a pause or stop; refreshPlaybackUi restarts
		// it.
		progressTicker = new Runnable() {
			@Override
			public final void run() {
				if(audioService != null) {
					if(seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means the service has no position, and the time reads
						// 0:00.
						if(position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						if(audioService.isPlaying())
							seekBar.postDelayed(progressTicker, 1000L);
					} else {
						int position = audioService.getPosition();
						if(position != -1) {
							setTimeText(TimeFormatter.format(position));
						} else {
							setTimeText("0:00");
						}

						if(audioService.isPlaying())
							timeCurrentView.postDelayed(progressTicker, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Returns the fixed event name: "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the ringtone type codes used by setRingtone (1, 2 and 4) to display labels. Any other
	 * code throws IllegalArgumentException, so callers must only pass these three.
	 */
	private String getRingtoneTypeName(int type) {
		switch(type) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing. It returns whether any record changed, and onPostExecute
	 * then redraws the list. The activity field must be set before execute, because doInBackground
	 * dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio24809 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// When storage is unavailable, exists stays false below, so every item marked
				// available is downgraded and every DOWNLOADED record is reset to NONE.
				boolean enableCache = CachePolicy.isStorageAvailable();
				boolean queueDownloads = CachePolicy.isDownloadAllowed();

				String url;
				if(activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty() rather than the service's current item.
					AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancelling the task in onStop
					// ends the pass early.
					for(int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}

						url = item.uri;
						boolean isItemPlaying = item.isSameAs(playingItem);
						if(activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A record that claims to be available but whose file is missing or
							// has no path is marked unavailable.
							if(cacheItem.available) {
								boolean exists = false;
								if(enableCache && activity.audioCacheService != null) {
									String filename = cacheItem.path;
									if(filename != null && filename.length() > 0) {
										File file = new File(activity.audioCacheService.getCachePath(filename));
										exists = file.exists();
									}
								}

								if(!exists) {
									activity.audioCacheService.setAvailable(url, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if(enableCache && activity.audioCacheService != null) {
									String filename = cacheItem.path;
									if(filename != null && filename.length() > 0) {
										File file = new File(activity.audioCacheService.getCachePath(filename));
										exists = file.exists();
									}
								}

								if(exists)
									activity.audioCacheService.setAvailable(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued records are handed to downloadFile only when downloads are
							// allowed, and only for downloadable items that are not live streams.
							if(queueDownloads && status == CacheItem.CacheState.QUEUED) {
								if(item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if(!isSamePlaylist || !isItemPlaying) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The playing item's record follows the service: STREAMING or PLAYING
						// while it plays, and PAUSED while paused. This runs even for items the
						// cache does not track.
						if(isSamePlaylist && isItemPlaying) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the file-existence checks run; no record is
					// moved between playing states.
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;

						url = item.uri;
						if(activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if(cacheItem.available) {
								boolean exists = false;
								if(enableCache && activity.audioCacheService != null) {
									String filename = cacheItem.path;
									if(filename != null && filename.length() > 0) {
										File file = new File(activity.audioCacheService.getCachePath(filename));
										exists = file.exists();
									}
								}

								if(!exists) {
									activity.audioCacheService.setAvailable(url, false);
									changed = true;
								}
							} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if(enableCache && activity.audioCacheService != null) {
									String filename = cacheItem.path;
									if(filename != null && filename.length() > 0) {
										File file = new File(activity.audioCacheService.getCachePath(filename));
										exists = file.exists();
									}
								}

								if(exists)
									activity.audioCacheService.setAvailable(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				// This branch is reached when the cache service is not bound; changed stays false
				// and the list is not redrawn.
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so the adapter can be notified here. A
			// cancelled task, or an unchanged result, leaves the list as it is.
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed) {
				if(activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Handles the playback service's local broadcasts. Every broadcast, including errors and
	 * position updates, is dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist())
				return;

			if("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.PlaybackState name; valueOf rejects anything
				// else, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
					// While preparing, the title shows the service's now-playing text, the pause
					// button shows, blinking stops, and the time resets to 0:00.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if(blinkController != null) {
							if(timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up lazily here; onStop clears it, and this branch
						// may be the first to need it again.
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if(blinkController != null) {
							if(timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared unless it already shows the no_track text, which is
						// left in place.
						if(statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi restarts the one-second ticker for the new playing
						// state.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if(blinkController != null) {
							if(timeCurrentView != null) {
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						
						if(blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}
				// The whole list is redrawn after any state change so that each row's play or
				// pause marker follows the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The SEEK_POSITION extra defaults to 0, which shows as the time 0:00.
					int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is Stopped is replaced by "", unless the title already shows no_track,
				// which is kept.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Passed to StationNames.getName to name the station when there is no track text to share.
	 */
	int radioIndex;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. It is reset to 0 for each new result, saved when
	 * the activity stops, and applied again after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings are filled by fillTrackInfo, shown by onPrepareDialog, and carried
	 * across recreation in the bundle under the matching TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while dialog 3 shows. It is saved as GettingTrackInfo,
	 * so a recreated activity fetches again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A URL checked by isNewHtml. Marked volatile so that a write on any thread is seen by the
	 * main thread's check.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager. It also makes onStop save the
	 * playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set to true when a configuration change retains state, and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showRefreshProgress checks it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be shown. Closing the dialog clears it, and it
	 * is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It may be replaced by the service's instance or by a newly
	 * loaded one, so other code must not hold on to an old reference.
	 */
	private Playlist playlist;
	private CacheLoader pendingLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text passed to setTrackTitle, even when the title view was missing. Other code
	 * compares it with the no_track string, and it is saved as StatusText.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * pendingRequestCode and pendingItemPosition carry a ringtone request through the permission
	 * dialogs and the settings screen. Codes 1, 2 and 3 stand for ringtone types 1, 2 and 4, and
	 * -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts, set by applyToolbarTheme. It keeps this default when
	 * the theme gives no toolbar colour.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;
	private AudioService audioService;
	private ServiceConnection playbackConnection;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	/**
	 * serviceBound means the connection has arrived; serviceBindRequested means bindService was
	 * called. onStop unbinds when either is true, which also covers a bind that has not connected
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Each receiver is non-null only while it is registered, from onStart to onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created in the constructor on the activity's thread, so posted runnables run on the main
	 * thread where dialogs can be shown.
	 */
	private final Handler handler;
	private BlinkTimer blinkController;
	private Runnable progressTicker;
	/**
	 * Holds the return value of bindService, so a failed bind is tried again on the next onStart.
	 */
	private boolean cacheBound;
	private Radio24809.CacheSyncTask cacheTask;
	private int rotation = -1;
	private int autoPlayTrack = -1;
	private static boolean defaultEnabled;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;

	static {
		defaultEnabled = true;
	}

    /**
     * Shuffle mode is taken from the activity's playlist first, then from the service, and
     * defaults to SEQUENTIAL. result starts as null, so the lookup always runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode result = null;

    	if(result == null) {
    		if(playlist != null) {
    			result = playlist.shuffleMode;
    		} else if(audioService != null) {
    			result = audioService.getShuffleMode();
    		} else {
    			result = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}

		return result;
	}

    /**
     * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position, by
     * contrast, goes to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }
    
	/**
	 * Finds the time view on first use; a layout without it makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Marks the row as current in the activity's playlist, takes the item from the adapter, and
	 * hands the playlist to the service before sending PLAY with the row index. Clearing
	 * trackTitleView makes refreshPlaybackUi write the new title. Without a bound service, binding
	 * is requested and the connection callback refreshes the controls.
	 */
	private void playTrack(int position) {
		if(playlist != null)
			playlist.setCurrentIndex(position);
		// recycler must already be set by onCreate; the adapter can still be null before setupList
		// has run, in which case nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if(adapter != null)
			item = adapter.getItem(position);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == null)
			return;

		int id = v.getId();
		if(id == R.id.play) {
			if(audioService == null)
				return;

			// Play always hands over this activity's playlist and starts from its current index,
			// or from 0 without a playlist, even if the service was playing another list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = 0;
			if(playlist != null) {
				index = playlist.getCurrentIndex();
			}
			playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
			playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			startService(playIntent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if(id == R.id.pause) {
			if(audioService == null)
				return;

			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		} else if(id == R.id.stop) {
			if(audioService == null)
				return;

			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		} else if(id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the list's current row moves and the list is redrawn, without starting
			// playback.
			if(isPlayingThisPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
				return;
			}
			
			if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
				return;
			}

			if(playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new mode in a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
			// playlist it counts as OFF, so a tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio24809_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different instance, then stores the mode's name under PLAYLIST_MODE. commit writes
	 * synchronously. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioList = null;
		if(audioService != null)
			audioList = audioService.getPlaylist();
		if(audioList != null)
			audioList.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Empty messages are ignored. The first call creates the shared Toast and later calls only
	 * change its text.
	 */
	private void showToast(String msg) {
		if(msg == null || msg.length() <= 0)
			return;

		if(toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if(toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}
	
	/**
	 * Stores the first fully visible row, and with a playlist also its playback state and current
	 * index, in this activity's private preferences. It runs in onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			// NO_POSITION means no row is fully visible and is stored as 0. setupList scrolls back
			// to this row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service first, then to the activity's playlist, and persists
	 * its name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Asks the playlist manager to build the playlist again from the resource arrays. A descriptor
	 * carrying the id and modes is handed over through setLastPlaylist, and the array resource ids
	 * travel as extras. The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or
	 * by an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		String expansionString = "com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.action.EXPAND";
		// The intent is built on the application context rather than on the activity.
		Intent playlistIntent = new Intent(expansionString, null, getApplicationContext(), Radio24809_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24809/radio_playlist_249763_137436_24809";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio24809_PlaylistManager.setLastPlaylist(newPlaylist);
		
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24809_track_files);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24809_track_titles);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24809_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24809_track_types);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24809_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(playlistIntent);
		showRefreshProgress();
	}

	/**
	 * Hands the current playlist to the manager through setLastPlaylist and then starts the SAVE
	 * action with the playlist's file name.
	 */
	private void savePlaylist() {
		String loadString = "com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.action.SAVE";
		Intent playlistIntent = new Intent(loadString, null, this, Radio24809_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24809_playlist.json");
		Radio24809_PlaylistManager.setLastPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. For
	 * example, 86400000 ms is 24 hours. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
	 * which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String loadString = "com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.action.LOAD";
		Intent playlistIntent = new Intent(loadString, null, this, Radio24809_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24809_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(playlistIntent);
	}

    /**
     * Binds the playlist to the list and scrolls back to the saved row. It then performs any
     * deferred auto-play, which only happens when the service is stopped or is paused on a
     * different playlist, so running playback is never replaced.
     */
    private void setupList() {
    	if(recycler == null)
    		return;

    	if(recycler.getAdapter() == null) {
    		recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24809));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if(playlist != null && audioService != null) {
			// autoPlayTrack is reset whether or not it played. autoPlayPending stays set when
			// there is no playlist or service yet, so a later call can still use it.
			if(autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending)
					return;

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
    }

    /**
     * True only when the service exists, a playlist exists, and the service's playlist isSameAs
     * it.
     */
    private boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && 
    		playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Brings the controls in line with the service, but only when the service plays this
	 * activity's playlist. The title is written only when trackTitleView is null, which is the
	 * case before its first lookup, after playTrack, and after onStop.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null) {
			if(isPlayingThisPlaylist()) {
				if(audioService.hasTrack()) {
					if(trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						if(timeCurrentView != null) {
							// Removing the ticker before reposting keeps repeated refreshes from
							// starting several one-second loops.
							timeCurrentView.removeCallbacks(progressTicker);
							timeCurrentView.postDelayed(progressTicker, 1000L);
						}
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Remembers the request and then checks the storage permission. When the permission is
	 * missing, it shows the rationale dialog or asks directly, and reuses the request code so
	 * onRequestPermissionsResult can finish the job. With the permission granted, codes 1, 2 and 3
	 * become ringtone types 1, 2 and 4 at once, and the pending request is cleared.
	 */
	private void setRingtoneWithPermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Positive button: ask for the permission
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio24809.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(position, 1);
					break;
				case 2:
					setRingtone(position, 2);
					break;
				case 3:
					setRingtone(position, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Explains the need for the system-settings permission, then opens this app's write-settings
	 * screen with request code 50. onActivityResult continues from there. Declining or cancelling
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// Positive button: open the system settings screen
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons; it tells them apart by checking which against
	 * BUTTON_POSITIVE.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, okListener)
			.setNegativeButton(android.R.string.no, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    /**
     * Hands the chosen item, the playlist folder and the ringtone type to SetRingtoneService. The
     * call requires mounted external storage, a playlist and a valid row. Live streams are refused
     * for every type, and type 1 is refused on devices without phone telephony.
     */
    private void setRingtone(int item, int type) {
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(item))
					audioItem = playlist.getItem(item);
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if((!isPhoneAvailable()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    // Shows the refresh progress now, or remembers to do so once the menu item exists.
    private void showRefreshProgress() {
        // Expands the refresh item's action view as a progress indicator, or records the request
        // for when the menu exists.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu item exists, and always drops any deferred spinner
     * request.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

	/**
	 * Shows exactly one of the play and pause buttons. Play is forced whenever the service is not
	 * playing this playlist, whatever isPlaying says.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlayButton = !isPlaying;
		if(!isPlayingThisPlaylist()) {
			showPlayButton = true;
		}

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(showPlayButton)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPlayButton)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
		statusText = title;
    	if(trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if(trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

    /**
     * Builds share text from an item: the title, then any album, artist and year in brackets, then
     * item.uri when the item is a URL, all wrapped in listening_to. For example, title "Song" with
     * artist "A" and year "1999" gives "Song (A, 1999)". An untitled item uses its uri. A null
     * item, or one with no title and no uri, returns "" without the wrapper.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String title = "";
    	if(item != null) {
    		title = item.title;
    		if(title != null && title.length() > 0) {
    			String album = item.album;
    			String artist = item.artist;
    			String genre = item.year;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasGenre = genre != null && genre.length() > 0;
    			if(hasAlbum || hasArtist || hasGenre) {
    				title += " (";
    				if(hasAlbum) {
    					title += album;
    					if(hasArtist) {
    						title += ", " + artist;
    					}
    					if(hasGenre) {
    						title += ", " + genre;
    					}
    				} else {
    					if(hasArtist) {
    						title += artist;
    						if(hasGenre) {
    							title += ", " + genre;
    						}
    					} else {
    						if(hasGenre) {
    							title += genre;
    						}
    					}
    				}
    				title += ")";
    			}

    			if(item.isUrl()) {
    				if(title.length() > 0) {
    					title += " ";
    				}
    				title += item.uri;
    			}
    		} else {
    			title = item.uri;
    			if(title == null || title.length() <= 0)
    				title = "";
    		}
    	}

    	return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

	/**
	 * False for a null URL and for the URL stored in lastBadHtml, which sends that stream straight
	 * to the empty info display.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch at once, then on the main thread closes the progress dialog and
	 * fills and shows the info dialog opened at the top. It can be called from the fetch
	 * callbacks.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		pendingTask = null;
		pendingTrack = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: the pending work is cleared, as in showTrackInfo, so the progress
	 * dialog's cancel listener finds nothing to cancel. Used by Radio24809TrackInfoListener and Radio24809ShowInfoRunnable.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingTrack = null;
	}

	/**
	 * A new result opens scrolled to the top, as in showTrackInfo.
	 */
	void checkTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * An info dialog left from an earlier result is dropped, so showDialog(2) builds it afresh.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * The title gains the stream's song title after two line separators, when metadata is present
	 * and not the TrackInfo2.empty() instance. The stream status block has five lines: status,
	 * listeners, peak, maximum and bitrate. Artist, album and year are always blanked here, so
	 * onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		if(metadata != null && metadata != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Keeps the loaded playlist's current track and state in step with what the audio service is playing.
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// A service without a playlist simply receives the loaded one.
		if(audioService != null && loadedPlaylist != null) {
			Playlist oldList = audioService.getPlaylist();
			if(oldList != null) {
				Playlist.ensureLoaded();
				// If the service holds some other list, one matching neither the current nor the
				// loaded playlist, the method returns before changing anything.
				if(!oldList.matches(playlist)) {
					if(!oldList.isSameAs(loadedPlaylist))
						return;

					int index = oldList.getCurrentIndex();
					// When the service's own index no longer points at its current item, the item
					// is looked up in the loaded list, first as an item and then by uri. Only a
					// valid index is applied.
					if(index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if(index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if(loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The loaded list takes over the service's playback state, and then replaces the
				// service's playlist.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}
    
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if(audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone choice also needs a device with telephony.
		if(ringtoneAllowed && isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if(notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if(alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if(shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Writing system settings needs a runtime grant only from Android M on; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingItemPosition != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if(position == -1)
			return super.onContextItemSelected(item);

		boolean trackPlayEvent = false;
		int id = item.getGroupId();
		switch(id) {
			// Each ringtone choice checks the system-settings grant first; the storage permission
			// is checked inside setRingtoneWithPermission.
			case 1:
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if(notificationAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if(alarmAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if(shareAllowed) {
					String text = null;
					if(playlist != null) {
						AudioItem track = playlist.getItem(position);
						if(track != null) {
							text = buildNowPlayingText(track);
							// A track with no usable text is shared as the station name instead.
							if(text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, radioIndex));
							}
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(text != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null) {
						track.type.isLiveStream();
						// pendingTrack is set before showDialog(3), because onPrepareDialog for
						// that dialog starts the fetch from it.
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;
			case 11:
				if(playlist != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from IdGenerator, so it is
						// not matched to an earlier PendingIntent with an equal intent.
						int requestCode = IdGenerator.next();
						String trackTitle = track.title;
						Intent startPlayer = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
						startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
						startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
						if(playlist != null)
							startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
						startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24809_PlaylistManager.getPrefix());
						if(trackTitle != null && !trackTitle.isEmpty())
							startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", trackTitle);
						Intent loadIntent = Radio24809_PlaylistManager.createLoadIntent(this, "Radio24809_playlist.json");
						// The player intent carries a PendingIntent that reloads the playlist
						// file, so playback can start after a download without this activity.
						startPlayer.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startPlayer, 0);
						if(pendingIntent != null) {
							// A bound cache service receives the download call directly; otherwise
							// a DOWNLOAD intent starts the service with the same auto-play
							// PendingIntent.
							if(audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							trackPlayEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.downloadFile(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null)
						audioCacheService.cancelDownload(track.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				trackPlayEvent = true;
				break;
			case 16:
				// Pause and stop act only on the row the service is currently playing from this
				// same playlist.
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if(audioService != null && playlist != null) {
					boolean refreshAdapter = false;
					// For the current row, the service's position is also reset. For any other
					// row, only the cached progress goes back to 0, and only if the cache service
					// is bound.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();

						if(audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(position), 0);

						refreshAdapter = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						refreshAdapter = true;
					}
					if(refreshAdapter) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					AudioItem track = playlist.getItem(position);
					if(track != null) {
						String url = track.uri;
						if(audioCacheService != null) {
							audioCacheService.deleteCache(url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", url);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if(trackPlayEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}
	
	@Override
	public final void onItemClick(int position) {
		if(position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * With -1, the colour comes from the icon colour of the toolbar theme, and themeColor keeps
	 * its old value if that attribute resolves to 0. textColor then becomes the theme's accent
	 * colour. Only themeColor is applied: it tints the play, pause and stop icons and colours the
	 * title and time.
	 */
	private void applyToolbarTheme(int color) {
		if(color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
				this.themeColor = color;
			}
		} else {
			this.themeColor = color;
		}
		this.textColor = this.themeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			this.textColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), this.themeColor);
		}
		
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if(trackTextView != null)
			trackTextView.setTextColor(this.themeColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setTextColor(this.themeColor);
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if(stopIcon != null)
			stopIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int swatchColor)
	{
		// A themeColor of -1 leaves the controls' background as it was; the swatch colour is
		// applied either way.
		if(themeColor != -1) {
			this.toolbarColor = themeColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchColor);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio24809_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null) {
			// The controls come from a ViewStub filled with the radio layout; a stub that inflates
			// nothing is hidden.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// Passing NO_ID leaves the inflated layout with its own id.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// A restored pending fetch counts as showing track info, which makes the playlist load
		// below ignore file age.
		if(bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
				restoringTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreation does not play it a
		// second time.
		if(intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// No second load starts while the manager is already loading or expanding; its broadcast
		// delivers the result. An expandable list loads a file up to 24 hours old, or one of any
		// age (max age 0) while track info is showing or restored. A non-expandable list is built
		// from the resource arrays at once.
		if(!Radio24809_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio24809_track_types, R.array.Radio24809_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio24809/radio_playlist_249763_137436_24809";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio24809_track_files,
						R.array.Radio24809_track_titles, R.array.Radio24809_track_descriptions, R.array.Radio24809_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		} else {
			if(bundle == null) {
				// On a fresh start while the manager is busy, the refresh flags are still computed
				// so the menu keeps its refresh item.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24809_track_types, R.array.Radio24809_track_files);
			}
			if(Radio24809_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			rotation = defaultDisplay.getRotation();
		applyToolbarTheme(-1);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog alert) {
		super.onPrepareDialog(id, alert);
		if(id == 2) {
			// The info rows are only filled while the info is meant to be shown and the view
			// exists.
			if(!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(titleText != null) {
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if(artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if(artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if(artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if(artistLine != null)
					artistLine.setVisibility(View.GONE);
				if(artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if(albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if(albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if(albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if(albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if(albumLine != null)
					albumLine.setVisibility(View.GONE);
				if(albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0) {
				if(yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if(yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if(yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if(yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if(yearLine != null)
					yearLine.setVisibility(View.GONE);
				if(yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if(shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if(shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if(shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if(shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if(descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if(descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if(descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if(descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			final AudioItem item = pendingTrack;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// A live stream that is not the remembered bad page gets a status-page fetch.
					// The remembered page shows the info dialog with empty metadata at once.
					if(isNewHtml(item.uri)) {
						pendingTrack = item;
						// The stream's status goes to showTrackInfo; a page that is no status page
						// is remembered in lastBadHtml.
						StreamInfoTask.DownloadListener2 callback = new Radio24809DownloadListener(this, item);
						StreamInfoTask infoTask = new StreamInfoTask(callback);
						pendingTask = infoTask;
						infoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrack = item;
					// The file's tags (artist, album, year) fill the dialog.
					TrackInfoListener callback = new Radio24809TrackInfoListener(this, item);
					if(item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						// Assets are opened relative to the playlist folder when one is set. A
						// failure shows the item's own title and description instead.
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
								assetName = folder + "/" + assetName;
							AssetFileDescriptor assetFile = getAssets().openFd(assetName);
							assetInfoTask.execute(assetFile);
						} catch(IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							// The dialog shows the item's own title and description (Radio24809ShowInfoRunnable).
							if(handler != null) {
								handler.post(new Radio24809ShowInfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
						pendingTask = httpInfoTask;
						httpInfoTask.execute(item.uri);
					}
				}
			} else {
				// Nothing to fetch: the dialog closes with unable_to_get_track_info (Radio24809ErrorRunnable).
				if(handler != null) {
					handler.post(new Radio24809ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		boolean handled;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				// This item always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				// The list position is saved before expansion replaces the list.
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				// Share text comes from the service's now-playing text plus the URL of its current
				// item, unless that text is empty or no_track. Without a track in the service, it
				// comes from the playlist's current item. With neither, the station name is used.
				String text = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if(track != null && track.isUrl()) {
						if(text.length() > 0)
							text += " ";
						text += track.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(text.length() == 0)
					text = getString(R.string.listening_to, StationNames.getName(this, radioIndex));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				} else {
					handled = false;
					break;
				}
			case R.id.repeat_mode_single:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				} else {
					handled = false;
					break;
				}
			case R.id.repeat_mode_all:
				if(playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				} else {
					handled = false;
					break;
				}
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
		}
		if(handled) {
			return true;
		}

        if(super.onOptionsItemSelected(item))
            return true;

        return false;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenActionReady)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog infoDialog;
		Dialog dialog;
		switch(id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			Dialog infoView = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			dialog = infoView;
			break;
		case 3:
			infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			dialog = infoDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, 1);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, 2);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemPosition, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change before the superclass keeps its retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Radio24809_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was requested but never connected is still unbound.
		if(serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped here and looked up again after restart; refreshPlaybackUi then
		// writes the title.
		trackTitleView = null;
		seekBar = null;
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressTicker);

		if(blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio24809_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
    protected void onStart() {
        super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            
            startIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
		if(!cacheBound) {
			// A false return leaves cacheBound false, so the next onStart tries the bind again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			// All three receivers also require the DEFAULT category on their intents.
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			audioIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		if(playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}

		refreshPlaybackUi();

    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

    private boolean isPhoneAvailable() {
        // Without a TelephonyManager the device is treated as a phone; otherwise any phone type
        // except PHONE_TYPE_NONE counts.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Takes the results from the playlist manager. A loaded or expanded playlist replaces the
	 * current one but keeps its repeat and shuffle modes, is reconciled with the service, and is
	 * bound to the list. PLAYLIST_NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to attach the new list to the service is decided before the playlist is
				// replaced. The test is that the service holds nothing, or holds the same list as
				// the old playlist.
				boolean attachToService = false;
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					attachToService = true;
				}

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Radio24809_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                	playlist = loadedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	syncPlaylistWithService(playlist);
                	setupList();
                	// Only a loaded playlist is saved back here; the expand request already asks
                	// the manager to save after expanding.
                	savePlaylist();
                	if(attachToService) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
                	}

					refreshPlaybackUi();

					if(audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// A paused track on the new list makes the time blink again.
						if(blinkController != null)
							blinkController.start();
					}
                }
			} else if("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = false;
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					attachToService = true;
				}

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
				Playlist loadedPlaylist = Radio24809_PlaylistManager.getLastPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupList();
					if(attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no expanded playlist was handed over.
				hideRefreshProgress();
			} else if("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.mivorio.dev137436.app249763.Radio24809.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// on any other name. Only ERROR_EXPANDING changes the screen, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
}
