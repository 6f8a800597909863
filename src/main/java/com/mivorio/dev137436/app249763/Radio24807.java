/*
 * Runs the radio playlist screen: it shows a Playlist in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for cached files, and drives both by starting service intents
 * while following their local broadcasts. onStart binds both services and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so connections and receivers only
 * work between those two calls. The playlist comes either straight from resource arrays or, when
 * expandable, through Radio24807_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as
 * broadcasts that replace the playlist field and hand it to the service. The activity and the
 * service can hold the same Playlist object, so index and mode changes made on one side are seen
 * by the other. Context menu groups drive per-track actions, including a write-settings then
 * storage permission chain for system sounds and a two-dialog track info flow fed by background
 * info tasks.
 */
package com.mivorio.dev137436.app249763;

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
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev137436.app249763.Playlist.AdvanceMode;
import com.mivorio.dev137436.app249763.Playlist.RepeatMode;
import com.mivorio.dev137436.app249763.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so the playback buttons, the playlist rows and their
 * context menus all report back here; updateAdapter passes this activity to PlaylistAdapter three
 * times.
 */
public class Radio24807 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Receivers are created and registered in onStart, then unregistered and set to null in
	 * onStop; the null checks in onStart keep each from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop; after cancel AsyncTask calls onCancelled instead of
	 * onPostExecute, so a stopped activity gets no list redraw from it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Data for the track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live view and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog in onPrepareDialog; a null or empty text hides that
	 * section. showTrackInfo writes them and they survive recreation through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is pending; onSaveInstanceState stores it, and onCreate
	 * counts its presence as a pending info request when choosing the playlist max age.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch (stream, asset or HTTP); the progress dialog's cancel,
	 * cancelTrackInfoRequest and onDestroy cancel it with interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri in isDifferentFromLastFailed; a match skips the live-stream
	 * fetch. Being volatile, a write from any thread is visible to the main-thread reads, and it
	 * is saved under the LastBad7Html key.
	 */
	volatile String lastFailedHtml;

	/**
	 * Set only from a valid swatch in onToolbarSwatchReady and painted on the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Set from Playlist.isExpandable in onCreate; when true the playlist travels through the
	 * manager, is written on stop and is rechecked on restart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether a stop blanks the title.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;
	/**
	 * A refresh animation asked for before the menu item existed; onCreateOptionsMenu starts it
	 * once the item is there.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while dialog 2 is shown; showTrackInfo sets it, the dialog's OK and cancel clear it,
	 * and onCreate uses it to pick the playlist max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Passed to StationNames.getName when the share text would otherwise be empty.
	 */
	int appNameResId = -1;

	private Playlist playlist;
	private CacheLoader cacheSession;

	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * ARGB defaults, white at alpha 0xdf, kept until applyToolbarTheme resolves a color from the
	 * theme.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * True between onServiceConnected and a disconnect or onStop; with serviceStartRequested it
	 * decides whether onStart binds and whether onStop unbinds.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, so onStart does not bind again while the first connection
	 * is still on its way.
	 */
	private boolean serviceStartRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * run where views and dialogs may be changed.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; consumed once by
	 * onServiceConnected or updateAdapter and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Holds bindService's result from onStart and becomes true again on connect; onStop unbinds
	 * only when it is set.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;

	/**
	 * The ServiceBinder yields the service through serviceReference.get(), which can be null;
	 * every later step checks audioService before use.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			syncPlayerUi();

			// A service paused on this playlist makes the current time blink right away, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				final AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// A service with no playlist or an empty one takes this activity's playlist without
			// autoplay. If it holds the same playlist, this activity adopts the service's instance
			// and gives it to the adapter, so both share one current index and state. A service
			// holding another non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(otherPlaylist)) {
					playlist = otherPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(otherPlaylist);
					}
				}
				// A track index from the launching intent wins over autoPlayFirstTrack, and each
				// is cleared after one use so a later reconnect does not start it again. playTrack
				// plays nothing while the adapter is missing, yet the request is still cleared.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only this flag changes; audioService keeps its last value and serviceStartRequested
			// stays set until onStop clears both.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// On every connection the cache file is switched first and this activity's own cache
			// file is merged after.
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio24807_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused position
	 * flashes. Every caller that stops the timer also sets the view VISIBLE, because the last tick
	 * may have left it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so polling ends by itself after a pause or stop and syncPlayerUi starts it again. A
	 * position of -1 shows 0:00. With no seek bar the repost goes through currentTimeView, which
	 * setTimeText has just looked up.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the field and goes
	 * to the service and adapter, a failed load triggers an expand, and an expand error ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service follows the loaded
				// list only if it has none or holds the list this activity had. Example: a service
				// playing another activity's list leaves startPlaying false and keeps that list.
				boolean startPlaying = false;
				if (audioService != null) {
					Playlist lastPlaylist = audioService.getPlaylist();
					startPlaying = lastPlaylist == null ||
							lastPlaylist.isSameAs(playlist);
				}
				// Repeat and shuffle modes of the current list are copied onto the loaded one, so
				// a reload keeps them; with no current list repeat is OFF and shuffle comes from
				// getShuffleMode's fallbacks.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Radio24807_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// The loaded playlist is written back through the manager right after loading.
					savePlaylist();
					if (startPlaying) {
						// startPlaying can only be true when audioService was non-null above,
						// which guards these calls.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					// Same paused-blink check as in onServiceConnected, now against the loaded
					// list.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						final AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as PLAYLIST_LOADED but without a save or UI sync; the refresh
				// animation stops whether or not a list came back.
				boolean startPlaying = false;
				if (audioService != null) {
					Playlist lastPlaylist = audioService.getPlaylist();
					startPlaying = lastPlaylist == null ||
							lastPlaylist.isSameAs(playlist);
				}
				final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Radio24807_PlaylistManager.getSharedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus name, as valueOf throws
				// IllegalArgumentException for other text. Only ERROR_EXPANDING has a visible
				// effect, ending the refresh animation; a missing extra is ignored.
				final String errorStatus = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
					return;
				}
			}
		}
	}

	/**
	 * Receives audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this activity's playlist, so another
		 * list's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
					// update View.
					String stateString = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
					// STATE must hold a PlaybackState name; a missing extra makes valueOf throw
					// NullPointerException.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Preparing already shows the pause button and resets time and seek bar to
						// zero before playback starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00"); 
							break;
						}
						case Stopped:
							if (seekBar == null) {
								// Looked up again here because onStop clears the field.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00"); 
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A title other than the no_track text is blanked on stop. Example:
							// statusText holding a track title becomes ""; statusText equal to
							// no_track stays on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Playing:
							// syncPlayerUi restarts position polling, which progressUpdater ends
							// by itself whenever playback pauses or stops.
							syncPlayerUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
					}
					// Every state change redraws all rows once the switch is done.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 ms when absent.
						int millis = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
						seekBar.setProgress(millis);
						setTimeText(TimeFormatter.format(millis)); 
					} else {
						int millis = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(millis)); 
					}
				} else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a non-empty one is blanked while the player is
					// stopped and the shown title is not no_track, matching the Stopped branch.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
					// The service's error text replaces the title, and through statusText it
					// survives recreation.
					String errorText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Receives set ringtone result broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs on a background thread and reconciles cache entries of the playlist's tracks with files
	 * on disk and with the player's state. It reads everything through its activity field, which
	 * must be set before execute because doInBackground dereferences it first.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio24807 activity;

		@Override
		protected Boolean doInBackground(Object... arg0) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean available;
				// With downloads disallowed by CachePolicy every entry counts as unavailable:
				// available ones are cleared and DOWNLOADED ones are reset to NONE.
				final boolean downloadEnabled = CachePolicy.isDownloadAllowed();
				final boolean queueEnabled = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean playingThisPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, isCurrent is compared against
					// AudioItem.empty() rather than null.
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					CacheItem.CacheState state;
					AudioItem item;
					CacheItem cacheItem;
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						final boolean isCurrent = item.isSameAs(currentItem);
						// Keep UI in sync with cache state
						if (activity.audioCacheService.isTracked(uri)) {
							cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								// Example: an entry marked available whose path is empty, or whose
								// file is missing at getCachePath(path), is flagged unavailable
								// and changed becomes true; one whose file exists is left alone.
								available = downloadEnabled &&
										activity.audioCacheService != null &&
										cacheItem.path != null &&
										cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
								if (!available) {
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Downloaded but not marked as available
								available = downloadEnabled &&
										activity.audioCacheService != null &&
										cacheItem.path != null &&
										cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
								// A DOWNLOADED entry is promoted to available when its file exists
								// and reset to NONE when it does not; either way changed is set so
								// the rows redraw.
								if (available) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// QUEUED entries are handed back to downloadFile when downloadable and
							// not a live stream; entries left in PLAYING or STREAMING are set to
							// STOPPED unless they are the current item of the list the service
							// plays.
							state = cacheItem.state;
							if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
								// Resume a queued download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)) {
								// Mark tracks that are no longer playing as stopped
								if (!playingThisPlaylist || !isCurrent) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item of the playing list then takes its status from the
						// player: STREAMING or PLAYING while playing, PAUSED while paused; a
						// stopped player leaves the cache status as it was.
						if (playingThisPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(uri, state);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
								activity.audioCacheService.setStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					// Audio service not bound - only sync availability
					final int count = activity.playlist.size();
					// Without a connected player only file availability is reconciled; play states
					// are left untouched.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								available = downloadEnabled &&
										activity.audioCacheService != null &&
										cacheItem.path != null &&
										cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
								if (!available) {
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								available = downloadEnabled &&
										activity.audioCacheService != null &&
										cacheItem.path != null &&
										cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
								if (available) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				// Not connected to cache service
				AudioCacheService service = activity.audioCacheService;
			}
			// true asks onPostExecute to redraw the list.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The adapter is redrawn only when at least one entry changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year) uri" with empty parts left out, then formats it into the
	 * listening_to string. Example: title "Song", artist "Ann", no album, year "1999" and uri "u"
	 * give "Song (Ann, 1999) u". With no title the text is just the uri, and with neither it is
	 * returned empty, unformatted.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String fullTitle = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				fullTitle = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					fullTitle += " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
				}
				// The uri is appended only when isUrl is true, so file tracks are shared with
				// their title part alone.
				if (item.isUrl()) {
					if (fullTitle.length() > 0) {
						fullTitle += " ";
					}
					fullTitle += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					fullTitle = item.uri;
				}
			}
		}
		final String nowPlaying = fullTitle.length() > 0 ? getString(R.string.listening_to, fullTitle) : fullTitle;
		return nowPlaying;
	}

	// Request needed permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Request id and playlist index waiting through the permission dialogs; ids 1, 2 and 3 become
	 * sound types 1, 2 and 4 (ringtone, notification, alarm) in setTrackAsSound, and -1 in either
	 * field means nothing is pending.
	 */
	private int pendingPermissionTarget = -1;

	/**
	 * Stores the request first so the dialog listeners, onRequestPermissionsResult and
	 * onActivityResult can read it. When storage access is already granted the sound is set at
	 * once and the pending state cleared; otherwise it stays until the user answers.
	 */
	private void requestStoragePermissionAndSet(int requestId, final int position) {
		pendingPermissionRequest = requestId;
		pendingPermissionTarget = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The rationale dialog uses one listener for both buttons: yes asks the system
				// with the stored id, no or any other button drops the request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio24807.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTarget = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTarget = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
				// Leave the queued request in place until permissions are known.
			}
		} else {
			// Permissions are granted
			switch (pendingPermissionRequest) {
				// Request id 3 maps to sound type 4, the alarm, as in onRequestPermissionsResult.
				case 1:
					setTrackAsSound(pendingPermissionTarget, 1);
					break;
				case 2:
					setTrackAsSound(pendingPermissionTarget, 2);
					break;
				case 3:
					setTrackAsSound(pendingPermissionTarget, 4);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTarget = -1;
		}
	}

	/**
	 * Asks the manager service to load this activity's JSON playlist file, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra; the answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
	 * ERROR broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.action.LOAD",
				null,
				this,
				Radio24807_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
				"Radio24807_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * View ids pick the action; every playback action reaches the service as a start intent built
	 * from its action getters.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this activity's playlist to the service and starts its current index,
				// or index 0 with no playlist; nothing happens before the service connects.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
				startService(intent);
				final String event = buildEventName();
				final String radioName = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// With the service holding this playlist, previous and next go to the service.
			// Otherwise only the local index moves and the rows redraw; nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL turns shuffle on; any other value, including a null mode from a playlist
			// that has none, turns it back to SEQUENTIAL.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
			// mode counts as OFF.
			RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio24807_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 returns from the write-settings screen opened by
		// requestWriteSettingsPermission. With the permission now granted a pending request moves
		// on to the storage step; without it the request is dropped. super runs in every case.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTarget);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTarget = -1;
			}
		} 
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id names the action and the item id carries the playlist position, which
		// onContextItemSelected reads back. Invalid positions get no menu, and track info is
		// offered only for an existing item.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony as well as its flag; notification, alarm and
			// share depend on their flags alone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId(); // This is the item's index in the playlist
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// Each sound group first needs write-settings access, then storage access; both paths keep
		// the position in pendingPermissionTarget.
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// An item with neither title nor uri falls back to the station name
							// formatted into listening_to.
							String fullTitle = buildNowPlayingText(audioItem);
							if (fullTitle.length() == 0) {
								String station = StationNames.getName(this, appNameResId);
								fullTitle = getString(R.string.listening_to, station);
							}

							//Respond to user selection
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, fullTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6: // Show track info
			{
				if (playlist != null) {
					final AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						track.type.isLiveStream(); 
						// The item is stored before showDialog so onPrepareDialog for dialog 3
						// starts the fetch for it.
						pendingTrackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			}
			// Builds a PLAY intent for the track and wraps it in a PendingIntent that goes to the
			// cache service with the download; a second PendingIntent that reloads this activity's
			// playlist file rides along as PLAYLIST_LOAD_INTENT.
			case 11: // Cache track and play it
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes keep the PendingIntents apart, since Android matches
						// them without comparing extras and reusing a code would return an earlier
						// one.
						int requestCode =  IdGenerator.next();	// Unique request code
						String title = audioItem.title;
						final Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
								Radio24807_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
						}

						Intent loadIntent = Radio24807_PlaylistManager.createLoadIntent(this, "Radio24807_playlist.json");
						PendingIntent loadFailedIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", loadFailedIntent);
						PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
						if (pending != null) {
							// A bound cache service gets the call directly; otherwise the same
							// download with autoplay goes out as a DOWNLOAD intent that starts the
							// service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pending);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pending);
								startService(cacheIntent);
							}
							final String event = buildEventName();
							final String radioName = getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// The menu item is consumed even when the track was not downloadable or was a live
				// stream.
				return true;
		case 12: // Download
			// Plain download with the same direct-or-intent choice as above, but AUTOPLAY false
			// and nothing to fire afterwards.
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					return true;
				}
			}
			return true;
		case 13: // Cancel download
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		case 14: // Play
		case 15:
			playTrack(itemId);
			final String event = buildEventName();
			final String radioName = getActivityTitleForAnalytics();
			return true;
		case 16: // Pause
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; other rows are consumed without effect.
			if (audioService != null && playlist != null) {
				final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		case 18: // Reset playback position
			if (audioService != null && playlist != null) {
				final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The current track of the playing list also has its player position reset; any
				// track has its saved cache progress set to 0 when the cache service is bound.
				// Rows redraw only after one of these.
				boolean doUpdate = false;
				if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId),0);
					}
					doUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(itemId),0);
					doUpdate = true;
				}
				if (doUpdate) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19: // Delete cache
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached when a sound or share case breaks out because its flag is off or share built no
		// intent; the item still counts as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio24807_activity_title);

		// Inflate the ViewStub for playback controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated once on creation; setInflatedId(View.NO_ID) leaves the inflated
		// root with its own layout id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only after inflation, since findViewById cannot see the views of
		// an uninflated stub.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because later code calls
		// recyclerView.getAdapter() without a null check.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		// Create the LayoutManager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		// Restores the track-info texts and flags; trackInfoPending also counts a saved pending
		// item and feeds the playlist max age below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}			

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so recreating the activity after
		// rotation does not play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;

		if (!Radio24807_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is neither loading nor expanding
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio24807_track_types, R.array.Radio24807_track_files);

			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Example: with no info dialog open or pending maxAge is 86400000; with either one
				// it is 0.
				long maxAge = !showingTrackInfo && !trackInfoPending
						? 86400000L /* millisecs = 24 hours */ : 0L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built from the resource arrays at once, with this
				// activity's fixed id, getShuffleMode's mode and repeat OFF, and needs no manager
				// round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio24807/radio_playlist_249763_137436_24807";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio24807_track_files, R.array.Radio24807_track_titles,
						R.array.Radio24807_track_descriptions, R.array.Radio24807_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// A load or expand is already running and its broadcast will deliver the playlist;
			// only the refresh flags are set, and only on a fresh start because saved state
			// already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio24807_track_types, R.array.Radio24807_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// When the menu does not exist yet this only records progressPending.
			if (Radio24807_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		// Load ads into the content layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final AlertDialog dialog;
		switch (id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position; OK and cancel both clear
		// showingTrackInfo.
		case 2: // Track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			return dialog;
		case 3: // Getting track info
		{
			// Cancelling the progress dialog, while a task exists, stops the fetch, drops the
			// pending item and removes the dialog so the next showDialog(3) builds a fresh one.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Shows the 'share' menu option if shareMenuEnabled is true and keeps the
	 * refresh option only if the playlist needs it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured for the refresh animation, and a start requested before the
		// menu existed runs now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Stops any info fetch and drops the pending item and the service reference; unbinding has
		// already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			final String event = buildEventName();
			final String activityTitle = getActivityTitleForAnalytics();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			case R.id.share: {
					String fullTitle = "";
					// Share text prefers the service's now-playing text, skipping the no_track
					// placeholder, then adds the uri for URL items; without a service track it is
					// built from the local current item, and as a last resort from the station
					// name.
					if (audioService != null && audioService.hasTrack()) {
						final String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
							fullTitle = getString(R.string.listening_to, title);
						}
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isUrl()) {
							if (fullTitle.length() > 0) {
								fullTitle += " ";
							}
							fullTitle += audioItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						fullTitle = buildNowPlayingText(playlist.getCurrentItem());
					}

					if (fullTitle.length() == 0) {
						String station = StationNames.getName(this, appNameResId);
						fullTitle = getString(R.string.listening_to, station);
					}

					//Respond to user selection
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, fullTitle);
					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Shuffle entries leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on: {
					setShuffleMode(ShuffleMode.SHUFFLE, null);
					handled = false;
					break;
				}
			case R.id.shuffle_mode_off: {
					setShuffleMode(ShuffleMode.SEQUENTIAL, null);
					handled = false;
					break;
				}
			case R.id.repeat_mode_off: {
					if (playlist != null) {
						setRepeatMode(RepeatMode.OFF, null);
						handled = true;
					}
					break;
				}
			case R.id.repeat_mode_single: {
					if (playlist != null) {
						setRepeatMode(RepeatMode.ONE_TRACK, null);
						handled = true;
					}
					break;
				}
			case R.id.repeat_mode_all: {
					if (playlist != null) {
						setRepeatMode(RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
					break;
				}
			case R.id.refresh: {
					// The list position is saved before the playlist is rebuilt from resources.
					savePlaybackState();
					refreshPlaylist();
					final String event = buildEventName();
					final String radioName = getActivityTitleForAnalytics();
					handled = true;
					break;
				}

			default: break;
		}
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each pause stores the list position and playback state in the activity preferences,
		// which updateAdapter reads back.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2: // Track info
			// Dialog 2 is filled from the stored texts each time it is shown; each section's
			// heading, line and value are shown or hidden together. Example: an empty
			// trackInfoArtist hides the artist section, a non-empty one shows it.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows track_has_no_title instead of hiding the row.
					final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
							trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				android.view.View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final android.view.View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				android.view.View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final android.view.View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				android.view.View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final android.view.View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				android.view.View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final android.view.View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				android.view.View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final android.view.View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: // Getting track info
			// Dialog 3 starts a fetch for pendingTrackInfoItem each time it is shown: stream info
			// for live streams, and tags from an asset descriptor or over HTTP for files.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A uri equal to lastFailedHtml, or a null uri, goes straight to showTrackInfo
					// with TrackInfo2.empty(), which showTrackInfo compares by reference before
					// building stream lines.
					if (isDifferentFromLastFailed(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						// The stream's status goes to showTrackInfo; a page that is no status page is
						// remembered in lastFailedHtml.
						StreamInfoTask.DownloadListener2 callback = new TrackDownloadListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					} else {
						// Show the item's own info without stream metadata
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
					return;
				} else {
					pendingTrackInfoItem = audioItem;
					// The file's tags (artist, album, year) fill the dialog.
					TrackInfoListener callback = new TrackInfoLoadListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String path = audioItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when it is set.
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// info shown from the item alone; the dialog work is posted so it runs
							// after showDialog has shown dialog 3.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showTrackInfo(audioItem, null);
									}
								});
							}						
						}
					} else {
						HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch; the progress dialog is removed
				// in a posted step, after it has been shown.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}						
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Only the first result is checked, as one permission was requested; a denied or empty
		// result sets nothing.
		switch (requestCode) {
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 1);
				}
				// else permission denied
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 2);
				}
				// else permission denied
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTarget, 4);
				}
				// else permission denied
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionTarget = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are rechecked on restart: an EXPANDED status runs the expand
		// again, a SAVED status reloads the file with a 24-hour max age, and other statuses change
		// nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			final PlaylistStatus status = Radio24807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when set, so a missing key restores as null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is taken from the live view only while dialog 2 shows; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding is requested once per start; onStop clears both flags so the next onStart binds
		// again.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The page also binds the audio cache, whose connection merges its cache file.
		if (!cacheServiceBound) {
			// The flag holds bindService's result, so onStop only unbinds a bind that was
			// accepted.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only while its field is
		// null; onStop unregisters and clears them, so registrations and unregistrations pair up.
		if (audioServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		
		// Does nothing until the service has connected and holds this playlist; onServiceConnected
		// syncs again then.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written on stop unless the manager is busy saving or
		// expanding.
		if (playlistExpandable) {
			// An expandable playlist is written before the activity stops, unless the manager is
			// saving or expanding it.
			if (!Radio24807_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when bound or when a bind was only requested, then clears both flags.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver !=  null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so later calls look them up afresh; currentTimeView stays so
		// the queued progressUpdater can be removed from it.
		trackTitleView = null;
		seekBar = null;
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Stopping the blink leaves the time visible for the next start.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch: the controls keep their background, but the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String buildEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Applies the toolbar text color to the playback controls.  A value of -1
	 * takes the color from the toolbar theme.
	 */
	private void applyToolbarTheme(int textColor) {
		// With -1 the color is derived from the toolbar theme's primary color; if the theme
		// attribute resolves to 0, toolbarTextColor keeps its last value, initially 0xdfffffff.
		if (textColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, theme));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		tintColor = toolbarTextColor;
		// tintColor becomes the theme's accent for the text color, or the text color itself
		// without a theme.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, theme), toolbarTextColor);
		}
		// Apply toolbar text color to playback controls
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarTextColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarTextColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * If external storage is mounted, sets the specified track as a
	 * ringtone, notification sound or alarm sound.
	 */
	private void setTrackAsSound(int listIndex, int ringtoneType) {
			// Checks in order: mounted external storage, a valid index, not a live stream, and
			// telephony for ringtones; the first failure toasts and stops. SetRingtoneService does
			// the work and answers with the actions SetRingtoneReceiver listens for.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem;
			if (playlist.isValidIndex(listIndex)) {
				audioItem = playlist.getItem(listIndex);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					// Example: type 2 or 4 proceeds on a device without telephony; type 1 there
					// shows unable_to_set_ringtone_on_wifi.
					if (hasTelephony() || ringtoneType != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,	Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the text in the track title field and stores it as the status text.
	 * 
	 * @param title The title to display
	 */
	private void setTrackTitle(final String title) {
		// statusText is stored even when the view is missing, so onSaveInstanceState still keeps
		// the text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the audio service to play the track at the given index, binding
	 * to the service if it is not bound yet.
	 *
	 * @param index The index of the track in the playlist.
	 */
	private void playTrack(int index) {
		// The local index moves first, so the row becomes current even if nothing plays. The item
		// comes from the adapter, so nothing plays before updateAdapter has run or before the
		// service connects.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ?
				adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
				startService(intent);
		   		// Clearing trackTitleView makes syncPlayerUi fetch the title from the service
		   		// again.
		   		trackTitleView = null;

				// A service reference without a live binding is bound again with the play intent;
				// otherwise the controls are synced at once.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlayerUi();
				}
			}
		}
	}

	/**
	 * Sets the shuffle mode and writes the new mode to private preferences.
	 * The mode is set to both the current playlist and to the one held by
	 * the audio service.
	 * 
	 * @param shuffleMode The new shuffle mode.
	 * @param message The message to toast - no toast if this is an
	 * empty string or null.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service may hold its own playlist object, so its mode is set separately.
		final Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				// Stored as the enum name under PLAYLIST_MODE; commit writes synchronously.
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
	   	if (message != null && message.length() > 0) {
		   	showToast(message);
	   	}
	}

	/**
	 * Sets the repeat mode in the Playlist and in the AudioService,
	 * and writes the new mode to private preferences.
	 * 
	 * @param repeatMode The new repeat mode.
	 * @param message The message to display as a Toast message, or null
	 * if there is no message to display
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service is told through setRepeatMode while the playlist field is set directly;
			// the enum name is stored under REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Ends the track-info request once its answer is in: the task is stopped and the pending item
	 * dropped, so a saved state does not start the fetch again. Used by TrackInfoLoadListener and
	 * TrackInfoFallback.
	 */
	static void cancelTrackInfoRequest(Radio24807 radio) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
		}
		radio.pendingTrackInfoItem = null;
	}

	/**
	 * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
	 * hides.
	 */
	static void buildTrackInfoText(Radio24807 radio) {
		if (radio.trackInfoArtist == null) {
			radio.trackInfoArtist = "";
		}
		if (radio.trackInfoAlbum == null) {
			radio.trackInfoAlbum = "";
		}
		if (radio.trackInfoYear == null) {
			radio.trackInfoYear = "";
		}
	}

	/**
	 * The info dialog opens scrolled to the top, as showTrackInfo opens it.
	 */
	static void resetTrackInfoDialog(Radio24807 radio) {
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Clears the fetch state at once, then fills the dialog texts and shows dialog 2 in a runnable
	 * posted to mainHandler, which runs on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackItem) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// Stream metadata is used only when trackItem is neither null nor the
					// TrackInfo2.empty() value by reference. Example: title "Live" and song title
					// "Tune" give "Live", two line separators, then "Tune"; an empty song title
					// leaves "Live".
					if (trackItem != null && trackItem != TrackInfo2.empty()) {
						final String nl = System.getProperty("line.separator");
						String title = audioItem.title;
						String description = trackItem.getSongTitle();
						if (description.length() > 0) {
							title += nl + nl + description;
						}
						trackInfoTitle = title;

						StringBuilder builder = new StringBuilder()
								.append(getString(trackItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(nl)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(trackItem.currentListeners),
										Integer.valueOf(trackItem.uniqueListeners)))
								.append(nl)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(trackItem.peakListeners)))
								.append(nl)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(trackItem.maxListeners)))
								.append(nl)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(trackItem.bitrate)));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year always end up empty here, so those dialog sections
					// stay hidden; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// The scroll resets to the top, and showingTrackInfo is set before showDialog
					// because onPrepareDialog only fills the view when it is true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					final boolean different = isDifferentFromLastFailed(audioItem.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both yes and no, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveButtonClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		new AlertDialog.Builder(this).
				setMessage(message).setPositiveButton(android.R.string.yes, positiveButtonClickListener).
				setNegativeButton(android.R.string.no, positiveButtonClickListener).
				setOnCancelListener(onCancelListener).
				create().show();
	}

	/**
	 * Shows the pause button while the current playlist is playing and the
	 * play button otherwise.
	 * 
	 * @param willPlay true if the audio service is playing or about to play.
	 */
	private void updatePlayPauseButtons(boolean willPlay) {
		// Pause shows only when playback is requested and the service holds this playlist.
		// Example: willPlay true for another list's playback still shows play.
		final boolean playing = willPlay && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio24807_PlaylistManager.class);
		// A playlist carrying this activity's id and modes, built without fromResources, is shared
		// with the manager before EXPAND starts; the manager reports back with PLAYLIST_EXPANDED
		// or ERROR.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24807/radio_playlist_249763_137436_24807";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio24807_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio24807_track_files);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio24807_track_titles);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio24807_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio24807_track_types);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
				"Radio24807_playlist.json");
		// Saving after expanding is asked of the manager; the PLAYLIST_EXPANDED branch does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress now, or defers it through progressPending until the menu exists.
		startRefreshAnimation();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created on first use and reused, its text replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the current playlist in the adapter, restores the list position
	 * and starts any pending auto-play.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio24807));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by savePlaybackState, or 0 when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a connected service; otherwise the request waits for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrackIndex >= 0) {
			boolean isPlayingSet = playlist.isSameAs(audioService.getPlaylist()); 
			// && binds tighter than ||, so a track is played when the service is stopped, or when
			// it is paused on a different playlist. A service paused on this playlist is left
			// alone.
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingSet) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayFirstTrack = false;
		} else if (autoPlayFirstTrack) {
			boolean isPlayingSet = playlist.isSameAs(audioService.getPlaylist()); 
			if (audioService.isStopped() || audioService.isPaused() && !isPlayingSet) {
				playTrack(0);
			}
			autoPlayFirstTrack = false;
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// Preferences file written by setShuffleMode and setRepeatMode.
		return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode
	 * @return The shuffle mode
	 */
	private ShuffleMode getShuffleMode() {
		// Order: the playlist's mode, then the service's, then SEQUENTIAL; a playlist whose
		// shuffleMode is null returns null.
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				// Only 1, 2 and 4 are valid sound types; anything else throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Saves the list position, the player state and the current track to the
	 * activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						// getCurrentIndex can be -1 when no track is current, and that value is
						// stored as is.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Whether the audio service holds this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		} 
		return false;
	}

	/*
	 * Whether the app may modify system settings; always true before API 23.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Permission is granted at install time
		return true;
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// false.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//------------------------------------------------------------------------------
	
	private void startRefreshAnimation() {
		// Expands the refresh item's action view when the menu exists; otherwise progressPending
		// asks onCreateOptionsMenu to start it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending= true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The deferred start is cleared even when there is no menu item.
		progressPending= false;
	}

	private boolean isDifferentFromLastFailed(String current) {
		// A null uri returns false, so such a stream skips the fetch and shows its info without
		// stream data.
		return current != null && !current.equals(lastFailedHtml);
	}

	private void requestWriteSettingsPermission(final int requestId, final int position) {
		pendingPermissionRequest = requestId;
		pendingPermissionTarget = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; request
								// code 50 brings the answer to onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTarget = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTarget = -1;
					}
				});
	}

	private void syncPlayerUi() {
		// Acts only when the service holds this playlist.
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			// The title is refreshed only when the view has not been looked up yet, as after
			// onStop or playTrack.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			final int millis = audioService.getPosition();
			if (millis != -1) {
				setTimeText(TimeFormatter.format(millis));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				// removeCallbacks before postDelayed keeps at most one poll queued.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		// The buttons follow the service's playing state even when it has no track.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's
	 * current track and playback state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Callers assign playlist to newPlaylist first, so this compares the service's
				// list with the new one. An equal list skips the index step; a list that isSameAs
				// rejects makes the method return without touching the service.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Set the service's current track as current in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the service's current item;
					// otherwise that item is looked up in the new list, first as an item and then
					// by uri. Example: service index 3 holding another track falls back to
					// indexOf(currentItem).
					if (currentIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								// Fall back to matching by URI
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state, and then the service is given
				// the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio24807.PlaylistManager.action.SAVE",
				null, this, Radio24807_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
				"Radio24807_playlist.json");   
		// The playlist is shared through setSharedPlaylist before the SAVE intent starts the
		// manager.
		Radio24807_PlaylistManager.setSharedPlaylist(playlist);           
		startService(saveIntent);
	}
}
