/*
 * Runs the radio screen: it shows a playlist of stations in a RecyclerView, sends play, pause,
 * stop and skip commands to a bound AudioService, and keeps a bound AudioCacheService. onCreate
 * either builds the playlist from resource arrays or asks Radio24823_PlaylistManager to load or
 * expand it, and the manager's answer comes back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. The shared fields playlist and audioService tie these paths
 * together, and the one-shot auto-play flags are used up either when the service connects or when
 * the list is set up. Track-info lookups and ringtone requests run as multi-step flows through
 * dialogs, background tasks, permission prompts and posted runnables.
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
import android.media.RingtoneManager;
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

import com.mivorio.dev137436.app249763.Playlist.AdvanceMode;
import com.mivorio.dev137436.app249763.Playlist.RepeatMode;
import com.mivorio.dev137436.app249763.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own transport buttons and as the item-click and
 * context-menu listener for the PlaylistAdapter rows. Playback state is never kept here. It is
 * read back from audioService and from broadcasts, and it is shown only while that service holds
 * this screen's playlist.
 */
public class Radio24823 
	extends MivorioActivity 
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/*
	 * Interface
	 */
	
	protected RecyclerView recyclerView;
	/**
	 * Used by setupList to scroll back to the row saved under "listIndex", and by
	 * savePlaylistPosition to record the first row that is fully visible.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * May be null. onStop clears it, the Stopped broadcast looks it up again, and progressUpdater
	 * chooses which view to post on depending on whether it is set.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily by setTimeText. progressBlinker hides and shows it while playback is
	 * paused, and several paths force it back to VISIBLE when blinking stops.
	 */
	private TextView timeCurrentView;
	
	private TextView trackTitleView;
	/**
	 * Holds the last text passed to setTrackTitle, even when no view was found. It is saved under
	 * "StatusText" and compared with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	
	/**
	 * Starting tint. applyToolbarColor replaces it with the theme's icon color or with a swatch
	 * color, and then applies it to the control icons and texts.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarTint = 0xdfffffff;
	/**
	 * Background color handed in by onToolbarSwatchReady and painted onto the music_controls
	 * layout.
	 */
	private int toolbarSwatch;
	
	/**
	 * Passed to StationNames.getName to build a fallback share text when no track description is
	 * available.
	 */
	int defaultIconRes = -1;
	
	/*
	 * Control
	 */
	
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is used up once, by onServiceConnected or setupList, and reset to -1 whether or not
	 * playback actually started.
	 */
	private int autoPlayTrack = -1;
	
	/*
	 * Playlists
	 */
	
	private boolean playlistExpandable;
	
	/*
	 * Pending ringtone request
	 */
	
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds the row and sound kind (1 ringtone, 2 notification,
	 * 3 alarm) across the permission dialogs and the system settings screen. Both go back to -1
	 * when the flow ends or is cancelled.
	 */
	private int pendingItemIndex = -1;
	
	/*
	 * Menu
	 */
	
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * starts the spinner once the item is found. The flag is also saved across recreation under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	/*
	 * Preferences
	 */
	
	private PlayerType audioMode = PlayerType.STREAM;
	
	/**
	 * These flags decide which sound entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. With these values, only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	
	private boolean shareMenuVisible = true;
	
	/*
	 * Play
	 */
	
	private boolean blinkState = false;
	/**
	 * Each time the BlinkTimer fires, the time view's visibility flips. blinkState starts false,
	 * so the first tick hides the time, the next shows it, and so on. Callers restore VISIBLE
	 * after stopping the timer, so the time is never left hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
		
	/*
	 * Handler
	 */
	
	private final Handler handler = new Handler();
	
	/*
	 * Track info dialog
	 */
	
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog. onSaveInstanceState stores it while the dialog is
	 * shown, onPrepareDialog restores it after layout, and it is reset to 0 whenever new info
	 * arrives.
	 */
	int trackInfoScrollY;
	private Playlist playlist;
	/**
	 * The trackInfo strings are the contents of dialog 2. They are filled by showTrackInfo or
	 * MetadataListener, read by onPrepareDialog, and saved in the instance bundle so a recreated
	 * dialog shows the same data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be on screen. The dialog's OK and cancel handlers clear it.
	 * onCreate uses it to pick the playlist load age, and onSaveInstanceState uses it to decide
	 * whether to store the scroll position.
	 */
	boolean showingTrackInfo;
	
	/*
	 * Track info loading
	 */
	
	AudioItem pendingTrackItem;
	/**
	 * The running lookup for dialog 3. Cancelling the progress dialog and onDestroy cancel it, and
	 * each result path sets it back to null.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last stream whose lookup gave no info. onPrepareDialog compares it through
	 * isNewHtml and, on a match, shows empty info instead of running the same lookup again.
	 */
	volatile String lastBadHtml;
	
	/*
	 * Orientation
	 */
	
	private int displayRotation = -1;
	
	/*
	 * Events and analytics
	 */
	
	private static boolean analyticsEnabled = true;
	
	/**
	 * Lowercases the type name and adds a suffix, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/*
	 * Theme
	 */

	private static ActivityHelper themeHelper = new ActivityHelper();
	
	/*
	 * Service
	 */
	
	private CacheLoader cacheItemRef;
	/**
	 * Set from the binder in onServiceConnected, and null before the first connection and after
	 * onDestroy. Nearly every playback path checks it first, and onServiceDisconnected leaves it
	 * set.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceReference holds the service;
			// otherwise the cast throws. The UI is refreshed right away so the title and time
			// reflect what the service is already doing.
			Radio24823.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio24823.this.serviceBound = true;
			refreshPlaybackUi();
			// If the service is paused on this screen's playlist, blinking starts again, as the
			// Paused broadcast would have done while the activity was stopped.
			if (Radio24823.this.audioService != null && isPlaylistPlaying()) {
				if (Radio24823.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (Radio24823.this.progressBlinker != null) {
						Radio24823.this.progressBlinker.start();
					}
				}
			}
			if (Radio24823.this.playlist != null && Radio24823.this.audioService != null) {
				Playlist service_playlist = Radio24823.this.audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's playlist
				// without auto-play. A service that already holds the same playlist keeps its own
				// instance, and the activity and adapter switch to that instance so the current
				// index and state stay in agreement.
				if (service_playlist == null || service_playlist.size() == 0) {
					Radio24823.this.audioService.setPlaylist(Radio24823.this.playlist);
					Radio24823.this.audioService.playerType = 3;
					Radio24823.this.audioService.setAutoPlay(false);
				}
				else if (Radio24823.this.playlist.isSameAs(service_playlist)) {
					Radio24823.this.playlist = service_playlist;
					Radio24823.this.audioService.playerType = 3;
					Radio24823.this.audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio24823.this.recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(service_playlist);
					}
				}
				// Pending auto-play is used exactly once. A specific track takes priority over
				// autoPlayPending, which plays track 0. For example, launching with AutoPlayTrack
				// 2 plays row 2 and clears both flags.
				if (Radio24823.this.autoPlayTrack >= 0) {
					Radio24823.this.playTrack (Radio24823.this.autoPlayTrack);
					Radio24823.this.autoPlayTrack = -1;
					Radio24823.this.autoPlayPending = false;
				}
				else if (Radio24823.this.autoPlayPending) {
					Radio24823.this.playTrack (0);
					Radio24823.this.autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared, so onStart can bind again. The stale audioService
			// reference stays in place.
			Radio24823.this.serviceBound = false;
		}
	};
	/**
	 * Set before bindService is called, so a second onStart cannot bind twice while a connection
	 * is still pending. onStop treats binding and bound the same way when it unbinds.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound;
	
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Called when a connection to the Service has been established.
		 *
		 * @param className The concrete component name of the Service that has been connected.
		 *
		 * @param service The IBinder of the Service's communication channel.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio24823.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio24823.this.cacheBound = true;
			// The cache is switched first, so the loadAndMerge that follows merges this screen's
			// file into the shared cache rather than into whatever cache was active before.
			Radio24823.this.audioCacheService.changeCache("audio_cache.dat");
			Radio24823.this.audioCacheService.loadAndMerge("Radio24823_cache.dat");
		}

		/**
		 * Called when a connection to the Service has been lost.
		 *
		 * @param className The concrete component name of the Service whose
		 * connection has been lost.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Radio24823.this.cacheBound = false;
			// The cached item reference belongs to the lost service and is dropped with it.
			Radio24823.this.cacheItemRef = null;
		}
	};
	private boolean cacheBound;
	private boolean cacheBinding;
	
	/*
	 * Overrides
	 */
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is decided by the shared themeHelper under the key
		// "material".
		return themeHelper.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio24823_activity_title);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	public class AudioCacheServiceReceiver 
		extends BroadcastReceiver
	{
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

		}
		
	}
	
	/**
	 * Registered in onStart for five audio-service actions and unregistered in onStop, so it only
	 * receives events while the activity is started.
	 */
	public class AudioServiceReceiver 
		extends BroadcastReceiver
	{
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All broadcasts are ignored unless the service holds this screen's playlist. Playback
			// started from another playlist therefore never changes the controls shown here.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name, so the service must always
				// send a valid PlaybackState name in this extra.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Playing redraws from the service, shows pause, and stops blinking with the
					// time left visible. Paused shows play and starts blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Stopped resets the seek bar and time to 0:00. It blanks the title unless the
					// title already reads no_track, so an idle placeholder survives a stop while a
					// station name does not.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) Radio24823.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals (getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text early and resets the
					// position, so the previous track's time is not left on screen while the new
					// one loads.
					case Preparing:
						if (Radio24823.this.audioService != null) {
							setTrackTitle(Radio24823.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// After any state change every row is redrawn, so the per-row playing indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged ();
				}
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives both the seek bar and the formatted time text.
				// Without a seek bar, only the text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped is blanked unless the title already shows no_track, matching how the
				// Stopped case handles it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals (getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot. A broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	
	public class SetRingtoneReceiver 
		extends BroadcastReceiver
	{
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Radio24823_PlaylistManager.
	 * The loaded playlist itself is handed over through the manager's static getLastPlaylist, not
	 * through the intent.
	 */
	public class PlaylistManagerReceiver 
		extends BroadcastReceiver
	{
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service has no
				// playlist or holds the old one, and only then is the new playlist pushed to the
				// service.
				boolean matchedCurrent = true;
				if (audioService != null) {
					Playlist service_playlist = audioService.getPlaylist();
					if (service_playlist != null) {
						matchedCurrent = service_playlist.isSameAs(playlist);
					}
				}
				// The repeat and shuffle modes are read from the old playlist and copied onto the
				// loaded one, so reloading never resets the user's choices.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleState();
				Playlist loadedPlaylist = Radio24823_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging comes first, so the service's current row is set on the new list
					// before setupList shows it and before savePlaylist writes it back to the
					// file.
					mergeServicePlaylist(playlist);
					setupList();
					savePlaylist();
					if (matchedCurrent && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or refused load falls back to rebuilding the playlist from resources,
				// which ends in a PLAYLIST_EXPANDED or ERROR broadcast.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This follows the loaded case, but without saving here, because expandPlaylist
				// already asks the manager to save after expanding. The spinner stops even when
				// nothing was returned.
				boolean matchedCurrent = true;
				if (audioService != null) {
					Playlist service_playlist = audioService.getPlaylist();
					if (service_playlist != null) {
						matchedCurrent = service_playlist.isSameAs(playlist);
					}
				}
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleState();
				Playlist loadedPlaylist = Radio24823_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					setupList();
					if (matchedCurrent && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error needs action, to stop the refresh spinner. Loading and
				// saving errors are ignored.
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onToolbarSwatchReady()
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBGColor, int swatchColor) {
		// -1 means no background swatch. In that case only the foreground color is applied, and
		// applyToolbarColor then derives it from the theme.
		if (swatchBGColor != -1) {
			toolbarSwatch = swatchBGColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColor (swatchColor);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add (4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the row position and the group id the action. Groups 1 to 4 and 6 match
    	// the entries built in onCreateItemContextMenu. A position of -1 is passed to the
    	// superclass unchanged.
    	int position = item.getItemId();
    	if (position != -1) {
    		switch (item.getGroupId()) {
	    		// The sound entries first need permission to change system settings.
	    		// requestTrackSound then deals with the storage permission. True is returned at
	    		// once, even though the flow continues in dialogs.
	    		case 1:
	    			if (ringtoneEnabled) {
						if (canWriteSettings()) {
	    					requestTrackSound(1, position);
						}
						else {
							requestWriteSettings (1, position);
						}
	    				return true;
	    			}
	    			break;
	    		case 2:
	    			if (notificationEnabled) {
	    				if (canWriteSettings()) {
	    					requestTrackSound(2, position);
						}
						else {
							requestWriteSettings (2, position);
						}
	    				return true;
	    			}
	    			break;
	    		case 3:
	    			if (alarmEnabled) {
	    				if (canWriteSettings()) {
	    					requestTrackSound(3, position);
						}
						else {
							requestWriteSettings (3, position);
						}
	    				return true;
	    			}
	    			break;
	    		case 4:
	    			if (shareEnabled) {
	    				Intent shareIntent = null;
	    				if (playlist != null) {
	    					AudioItem trackItem = playlist.getItem(position);
	    					if (trackItem != null) {
								String text = describeNowPlaying(trackItem);
								// When no description can be built, the share text falls back to
								// the station name wrapped in listening_to.
								if (text.length() == 0) {
									text = com.mivorio.dev137436.app249763.StationNames.getName(this, defaultIconRes);
									text = getString(R.string.listening_to, text);
								}
			    				shareIntent = new Intent(Intent.ACTION_SEND);
			    				shareIntent.setType("text/plain");
			    				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	    					}
	    					else {
	    						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    					}
	    				}
	    				else {
	    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    				}
	    				if (shareIntent != null) {
	    					startActivity (shareIntent);
	    					return true;
	    				}
	    			}
	    			break;
	    		case 6:
		    		if (playlist != null) {
		    			AudioItem track = playlist.getItem(position);
		    			if (track != null) {
		    				// The progress dialog is shown first. Its onPrepareDialog starts the
		    				// lookup for pendingTrackItem, so that field must be set before
		    				// showDialog(3).
		    				track.type.isLiveStream();
		    				pendingTrackItem = track;
		    				showDialog (3);
		    			}
		    		}
		    		return true;
	    		// Download and then play. The PLAY intent for this row is wrapped in a
	    		// PendingIntent, together with a second PendingIntent that loads
	    		// "Radio24823_playlist.json", and handed to the cache service. Fresh IdGenerator
	    		// request codes keep these PendingIntents from being merged with earlier ones that
	    		// carry equal intents.
	    		case 11:
		    		if (playlist != null) {
		    			AudioItem track = playlist.getItem(position);
		    			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		    				int requestCode = IdGenerator.next();
		    				boolean autoPlay = true;
		    				Playlist source_playlist = playlist;
		    				String track_title = track.title;
	    					Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
	    					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
	    					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
	    					if (source_playlist != null) {
	    						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", source_playlist.id);
	    					}
	    					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24823_PlaylistManager.getPrefsName());
	    					if (track_title != null && !track_title.isEmpty()) {
	    						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", track_title);
	    					}
	    					Intent loadIntent = Radio24823_PlaylistManager.createLoadIntent(this, "Radio24823_playlist.json");
	    					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		    				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		    				if (autoPlayIntent != null) {
		    					// A bound cache service is called directly. Otherwise the same
		    					// request is sent as a DOWNLOAD intent, which starts the cache
		    					// service if it is not running.
		    					if (audioCacheService != null) {
		    						audioCacheService.download(track.uri, false, true, autoPlayIntent);
		    					}
		    					else {
		    						Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
		    						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", autoPlay);
		    						cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoPlayIntent);
		    						startService(cacheIntent);
		    					}
		    					getAnalyticsEvent();
		    					getActivityTitleForAnalytics();
		    				}
		    				else {
		    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    				}
		    			}
		    		}
		    		return true;
	    		case 12:
		    		if (playlist != null) {
		    			AudioItem track = playlist.getItem(position);
		    			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
		    				// Download only. The intent sent to an unbound service carries
		    				// AUTOPLAY false.
		    				if (audioCacheService != null) {
		    					audioCacheService.downloadFile(track.uri);
		    					return true;
		    				}
		    				else {
		    					Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    					cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
		    					cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
		    					startService(cacheIntent);
		    					return true;
		    				}
		    			}
		    		}
		    		break;
	    		case 13:
		    		// Cancelling needs the bound service, because no intent path exists for it
		    		// here.
		    		if (playlist != null && audioCacheService != null) {
		    			AudioItem track = playlist.getItem(position);
		    			if (track != null) {
		    				audioCacheService.cancelDownload(track.uri);
		    				return true;
		    			}
		    		}
		    		break;
	    		case 14:
	    		case 15:
	    			playTrack(position);
	    			{
			    		getAnalyticsEvent();
				    	getActivityTitleForAnalytics();
	    			}
	    			return true;
	    		case 16:
		    		// Pause and stop act only when the row is the service's current track on this
		    		// same playlist, so a context menu on another row cannot pause unrelated
		    		// playback.
		    		if (audioService != null) {
		    			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    				audioService.playerType = 3;
		    				audioService.setAutoPlay(false);
		    				Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    				startService(sendIntent);
		    				return true;
		    			}
		    		}
		    		break;
	    		case 17:
		    		if (audioService != null) {
		    			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    				audioService.playerType = 3;
		    				audioService.setAutoPlay(false);
		    				Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    				startService(sendIntent);
		    				return true;
		    			}
		    		}
		    		break;
	    		case 18:
		    		if (audioService != null && playlist != null) {
		    			boolean setProgressZero = false;
		    			// For the service's current row, the live position is reset as well as the
		    			// cached progress. For any other row only the cached progress is cleared,
		    			// and that needs the cache service. The list is redrawn so the progress
		    			// display updates.
		    			if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		    				audioService.playerType = 3;
		    				audioService.setAutoPlay(false);
		    				audioService.resetPosition();
			    			if (audioCacheService != null) {
			    				audioCacheService.setProgress2 (playlist.getUri(position), 0);
			    			}
		    				setProgressZero = true;
		    			}
		    			else {
			    			if (audioCacheService != null) {
			    				audioCacheService.setProgress2 (playlist.getUri(position), 0);
			    				setProgressZero = true;
			    			}
		    			}
		    			if (setProgressZero) {			    			
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    			if (adapter != null) {
			    				adapter.notifyDataSetChanged ();
			    				return true;
			    			}
		    			}
		    		}
		    		break;
	    		case 19:
		    		if (playlist != null) {
		    			AudioItem track = playlist.getItem(position);
		    			if (track != null) {
		    				if (audioCacheService != null) {
		    					audioCacheService.deleteCache(track.uri);
		    					return true;
		    				}
		    				else {
		    					// Without a bound cache service the delete request goes out as a
		    					// DELETE intent carrying the track uri.
		    					Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    					cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
		    					startService(cacheIntent);
		    					return true;
		    				}
		    			}
		    		}
		    		break;
	    		default:
	    			return super.onContextItemSelected(item);
	    	}
    		// Any group that reaches a break still counts as handled here, even when it did
    		// nothing. Only unknown groups and position -1 reach the superclass.
    		return true;
    	}
    	return super.onContextItemSelected(item);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first, because onStart uses it to register the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle (R.string.Radio24823_activity_title);
		boolean restoringTrackInfo = false;
		// The controls layout comes from a stub. The inflated root keeps the id its own layout
		// gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsLayout = stub.inflate();
			if (controlsLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the layout inflated just above, so they can only be looked up after
		// the stub has been inflated.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never alter the list's size, so fixed size lets the RecyclerView skip
        // relayout when the adapter notifies.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (savedInstanceState != null) {
			//
			// Retrieve information that was saved in onSaveInstanceState(bundle)
			//
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a lookup that was still pending, marks track info as
			// being restored. This affects the load age chosen below.
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle (statusText);
			}
			// The spinner state and refresh item flag are restored now, but the spinner itself
			// restarts only when onCreateOptionsMenu finds the refresh item.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation cannot trigger auto-play a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared here, so only an AutoPlayTrack extra can start playback automatically from this
		// screen.
		autoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its file.
		// The maximum age is 86400000 ms, which is 24 hours, or 0 while track info is shown or
		// being restored. A non-expandable playlist is built directly from the four resource
		// arrays and shown at once.
		if (!Radio24823_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio24823_track_types, R.array.Radio24823_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio24823/radio_playlist_249763_137436_24823";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio24823_track_files, R.array.Radio24823_track_titles, R.array.Radio24823_track_descriptions, R.array.Radio24823_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleState();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		}
		else {
			// A load is already running, for example across a rotation, so its broadcast will
			// deliver the playlist. A fresh start still works out whether the refresh action is
			// needed, and a running expansion restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio24823_track_types, R.array.Radio24823_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio24823_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner ();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to take the icon color from the toolbar theme.
		applyToolbarColor (-1);
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
				toolbarColor = swatchColor;
			}		
		}
		else {
			toolbarColor = swatchColor;
		}
		
		toolbarTint = toolbarColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), toolbarColor);
		}

		ImageView play_view = (ImageView) findViewById(R.id.play);
      	if (play_view != null) {
      		play_view.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
      	}
		ImageView pause_view = (ImageView) findViewById(R.id.pause);
      	if (pause_view != null) {
      		pause_view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      	}
      	TextView track_view = (TextView) findViewById(R.id.track_title);
      	if (track_view != null) {
      		track_view.setTextColor (toolbarColor);
      	}
		TextView time_view = (TextView) findViewById(R.id.time_current);
      	if (time_view != null) {
      		time_view.setTextColor(toolbarColor);
      	}
		ImageView stop_view = (ImageView) findViewById(R.id.stop);
      	if (stop_view != null) {
      		stop_view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      	}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the track info and dialog 3 shows progress while it is looked up. Both
		// are managed dialogs, so onPrepareDialog fills them each time showDialog runs.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(Radio24823.this);
				// Kept in a field so onPrepareDialog can fill its sections and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate (R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Radio24823.this)
							.setTitle (R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener (new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
			}
			case 3: {
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface popup_dialog) {
						// Cancelling the progress dialog cancels the lookup and forgets the item,
						// so a result that still arrives finds no pending state. removeDialog
						// makes the next showDialog(3) build a fresh dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog (3);
						}
					}
				});
				return pdialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The lookup is cancelled so it does not deliver into a destroyed activity, and the
		// service reference is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onCreateOptionsMenu(android.view.Menu)
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      
      // Share is forced onto the action bar with its icon, or removed when sharing is hidden.
      if (shareMenuVisible) {
    	  MenuItem shareItem = menu.findItem(R.id.share);
    	  if (shareItem != null) {
    	      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	      if (shareItem != null) {
    	          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	          shareItem.setIcon (R.drawable.ic_share_black_24dp);
    	      }    	  
      	  }
      }
      else {
    	  menu.removeItem(R.id.share);
      }
      
      // refreshMenuItem is captured so that startRefreshSpinner and stopRefreshSpinner can reach
      // it. A spin requested before the menu existed is started now. Without the refresh action
      // the item is removed and the reference cleared.
      if (needRefreshAction) {
    	  refreshMenuItem = menu.findItem(R.id.refresh);
    	  if (refreshSpinning) {
    		  startRefreshSpinner();
    	  }
      }
      else {
    	  refreshMenuItem = null;
    	  menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	  	boolean menuHandled = false;
	    switch (item.getItemId()) {
	    	case R.id.refresh: {
	  		    	// The scroll position is saved first, so the setupList that follows the
	  		    	// expansion scrolls back to the same row.
	  		    	savePlaylistPosition();
	  		    	expandPlaylist();
		    		getAnalyticsEvent();
			    	getActivityTitleForAnalytics();
		  			menuHandled = true;
    			}
		    	break;
	    	case R.id.stop: {
				if (audioService != null) {
					Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
    			menuHandled = true;
    		}
	    	break;
	    	case R.id.repeat_mode_off:
	    		if (playlist != null) {
	    			setRepeatMode (RepeatMode.OFF, null);
		  			menuHandled = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
	    			setRepeatMode (RepeatMode.ONE_TRACK, null);
		  			menuHandled = true;
	    		}
	    		break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
	    			setRepeatMode (RepeatMode.ALL_TRACKS, null);
		  			menuHandled = true;
	    		}
	    		break;
	    	// The shuffle entries leave menuHandled false, so the superclass also receives them
	    	// after the mode has changed.
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode (ShuffleMode.SEQUENTIAL, null);
	  			menuHandled = false;
	    	    break;
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode (ShuffleMode.SHUFFLE, null);
	  			menuHandled = false;
	    		break;
	    	case R.id.goto_current_track: {
		    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	  			menuHandled = true;
	    	}
	    	break;
	    	case R.id.share: {
				// Share text uses the service's now-playing text plus the item's url. When the
				// service has no track, it uses the playlist's current row. When both are empty,
				// it falls back to the station name. For example, title "Jazz" with a url item
				// gives listening_to("Jazz") followed by a space and the url.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem playlistItem = playlist.getCurrentItem();
						text = describeNowPlaying(playlistItem);
					}
				}
				if (text.length() == 0) {
					text = com.mivorio.dev137436.app249763.StationNames.getName(this, defaultIconRes);
					text = getString(R.string.listening_to, text);
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
	    	}
	    }
	    // Handled items return true without the superclass seeing them. Others get the
	    // superclass's answer, or false.
	    if (!menuHandled) {
		    // Call any overridden method below this line
		    if (super.onOptionsItemSelected(item)) {
		    	return true;
		    }
	    }
	    else {
	    	return true;
	    }
		return false;
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and playback state are written on every pause, so setupList can restore
		// them later.
		savePlaylistPosition();
	    retainingConfig = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Each optional section (artist, album, year, shoutcast, description) is shown
				// only when its text is non-empty. Otherwise its heading, divider line and text
				// are all set to GONE, so no empty label is left behind.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title shows track_has_no_title instead of a blank
						// line.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine= trackInfoView.findViewById(R.id.artist_line);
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
					}
					else {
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
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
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
					}
					else {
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
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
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
					}
					else {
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
					}
					else {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
							// Restore the saved scroll position once layout has run
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo (0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
			}
			case 3: {
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					// A stream whose uri failed last time is not queried again. It shows empty
					// info at once, and showTrackInfo then uses the item's own title and
					// description.
					if (audioItem.type.isLiveStream()) {
						boolean staleInfo = true;
						if (isNewHtml(audioItem.uri)) {
							staleInfo = false;
						}
						if (!staleInfo) {
							pendingTrackItem = audioItem;
							StreamInfoListener listener = new StreamInfoListener(this, audioItem);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							metadataTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;
						MetadataListener metadataListener = new MetadataListener(this, audioItem);
						// Asset files are opened as a file descriptor and read by AssetInfoTask.
						// Any other item is looked up over HTTP by its uri.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
							metadataTask = assetTask;
							AssetFileDescriptor fd = null;
							try {
								String fileName = audioItem.uri;
								// Asset urls are relative to the playlist folder. For example,
								// folder "Radio24823/radio_playlist_249763_137436_24823" and url
								// "a.mp3" open
								// "Radio24823/radio_playlist_249763_137436_24823/a.mp3". A null
								// playlist leaves the url as is.
								String folderPath = playlist != null ? playlist.folder : null;
								if (folderPath != null && !"".equals(folderPath)) {
									fileName = folderPath + "/" + fileName;
								}
								fd = getAssets().openFd(fileName);
								assetTask.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post (new Radio24823ShowInfoRunnable(this, audioItem));
								}
							}
						} else {
							HttpInfoTask httpTask = new HttpInfoTask(metadataListener);
							metadataTask = httpTask;
							httpTask.execute(audioItem.uri);
						}
					}
				}
				else if (handler != null) {
					// With nothing to look up, the progress dialog is removed on a later pass of
					// the main loop, after this prepare call has returned, with
					// unable_to_get_track_info (Radio24823ErrorRunnable).
					handler.post (new Radio24823ErrorRunnable(this));
				}
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart, an expandable playlist is refreshed according to the manager's stored
		// status. EXPANDED leads to a new expansion and SAVED to a load accepting files up to 24
		// hours old. Any other status leaves the playlist alone.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio24823_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist (24 * 60 * 60 * 1000);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match the ones onCreate reads. "LastBad7Html" must stay spelled the same in
		// both places.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is shown. Otherwise no value is
		// written, and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is re-read on every start, so changes made on another screen
		// take effect here.
		audioMode = PodcastPreferences.getPlayerType(this);
		// binding covers the window between bindService and onServiceConnected, so a quick stop
		// and start cannot issue two binds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio cache is bound too; cacheConnection switches it to the shared cache file.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so each start registers each receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Does nothing until the service connects and holds this screen's playlist.
		// onServiceConnected refreshes again once it does.
		refreshPlaybackUi();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless a save is already running. The cache check task is
		// cancelled and both services are unbound.
		if (playlistExpandable && !Radio24823_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A pending bind counts as well, because bindService was already called and must be
		// matched by unbindService.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null) {
			// Stops the one-second position updates. Blinking stops with the time left visible.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// These views are dropped, so the next start looks them up again through their lazy
		// getters.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/*
	 * Overrides from PlaylistAdapter.ItemClickListener
	 */
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.PlaylistAdapter.ItemClickListener#onItemClick(int)
	 */
	@Override
	public void onItemClick (int position) {
		// A negative adapter position means the row is no longer bound, so the click is ignored.
		if (position < 0) {
			return;
		}		
		playTrack (position);
		{
    		getAnalyticsEvent();
	    	getActivityTitleForAnalytics();
		}
	}
	
	/*
	 * Overrides from OnClickListener
	 */
	
	@Override
	public void onClick (View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands this screen's playlist to the service and starts the playlist's current
			// row, or row 0 when there is no playlist.
			if (audioService != null) {
	    		audioService.setPlaylist (playlist);
	    		audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
				startService(playIntent);
			    getAnalyticsEvent();
			    getActivityTitleForAnalytics();
			}			
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(sendIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(sendIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// While the service holds this playlist, previous and next go to the service.
			// Otherwise only the playlist's current row moves and the list is redrawn, and nothing
			// starts playing.
			if (isPlaylistPlaying()) {
				Intent sendIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(sendIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent sendIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(sendIntent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Flips between sequential and shuffle. The toast text says which mode is now active.
			if (getShuffleState() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode (ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode (ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF. A missing playlist or repeat mode counts as OFF.
			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode (RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode (RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode (RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/*
	 * Callback methods
	 */
	
	private void requestTrackSound (int requestCode, int trackIndex) {
		// The request code doubles as the permission request code, so onRequestPermissionsResult
		// can map 1, 2 or 3 back to a sound type. The row and kind are stored first because the
		// permission answer arrives later, through a callback.
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		
	    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	    int hasPermission = ContextCompat.checkSelfPermission(this, permission);
	    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
	    	// When the system says an explanation is due, a yes/no dialog is shown first. Yes asks
	    	// for the permission using the code stored in pendingRequestCode at that moment, and
	    	// no or cancel clears the pending request.
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	    		showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
				        	switch (whichButton) {
				        		case DialogInterface.BUTTON_POSITIVE: {
				        			// OK Clicked
							    	ActivityCompat.requestPermissions(Radio24823.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
				        			return;
				        		}
				        		case DialogInterface.BUTTON_NEGATIVE: {
				        			// Cancel Clicked
				        			pendingRequestCode = -1;
				        			pendingItemIndex = -1;
				        			return;
				        		}
				        		default: {
				        			// Cancelled 
				        			pendingRequestCode = -1;
				        			pendingItemIndex = -1;
				        			return;
				        		}
				        	}
		                }
		            },
			        new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			    			// Cancelled 
				        	pendingRequestCode = -1;
				        	pendingItemIndex = -1;
			            }
			        }
	    		);
	    		return;
	    	}
	    	ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
	    	return;
	    }
    	// With the storage permission already granted, the sound is set at once and the pending
    	// request is cleared.
    	switch (requestCode) {
			case 1:
	    		setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    		break;
			case 2:
	    		setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
			case 3:
	    		setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    		break;
    	}
    	pendingRequestCode = -1;
    	pendingItemIndex = -1;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Codes 1 to 3 set the sound for pendingItemIndex if the first permission was granted; an
	    // empty result counts as refused. The pending request is cleared afterwards in every case,
	    // including for codes passed to the superclass.
	    switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setTrackSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	    pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	
	@SuppressWarnings("deprecation")
	private void requestWriteSettings (int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, 
			new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
		        	switch (whichButton) {
		        		case DialogInterface.BUTTON_POSITIVE: {
		        			// OK Clicked
		        			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    			intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
			    			startActivityForResult(intent, 50);
		        			return;
		        		}
		        		case DialogInterface.BUTTON_NEGATIVE: {
		        			// Cancel Clicked
		    	        	pendingRequestCode = -1;
		    	        	pendingItemIndex = -1;
		        			return;
		        		}
		        		default: {
		        			// Cancelled 
		    	        	pendingRequestCode = -1;
		    	        	pendingItemIndex = -1;
		        			return;
		        		}
		        	}
                }
            },
	        new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	    			// Cancelled 
		        	pendingRequestCode = -1;
		        	pendingItemIndex = -1;
	            }
	        }
		);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev137436.app249763.MivorioActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Once write-settings access is granted, the stored request continues through
		// requestTrackSound, which may still ask for storage permission. If access is still
		// missing, the request is dropped.
		if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (pendingRequestCode != -1 && pendingItemIndex != -1) {
    				requestTrackSound(pendingRequestCode, pendingItemIndex);
    			}
    		}
    		else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
    		}
    	}
		super.onActivityResult(requestCode, resultCode, intent);		
	}

	/*
	 * Private methods
	 */
	
	private SharedPreferences getAudioPreferences() {
		// Holds the "PLAYLIST_MODE" and "REPEAT_MODE" choices under a file name that is not tied
		// to this screen.
		return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The manager is given an empty playlist that carries the current shuffle mode, along with the
	 * four resource array ids, the file name and a request to save afterwards. The answer arrives
	 * as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24823_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24823/radio_playlist_249763_137436_24823";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleState();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio24823_PlaylistManager.setLastPlaylist (builder.build());
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24823_track_files);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24823_track_titles);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24823_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24823_track_types);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24823_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshSpinner ();
	}
	
	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second case triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist (long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.LOAD", null, this, Radio24823_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24823_playlist.json");
		loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio24823.PlaylistManager.action.SAVE", null, this, Radio24823_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24823_playlist.json");
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the SAVE intent carries only the file name.
		Radio24823_PlaylistManager.setLastPlaylist (playlist);
		startService(saveIntent);
	}
	
	/**
	 * Carries the service's current track and playback state over to a newly loaded playlist
	 * and hands that playlist to the service.
	 */
	private void mergeServicePlaylist (Playlist newPlaylist) {
		// Both callers pass the playlist field itself, so matches(playlist) compares against the
		// new list. If the service holds a different playlist that is not the same as the new one,
		// the method returns without changing the service.
		if (audioService != null && newPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.ensureLoaded();
				if (!service_playlist.matches(playlist)) {
					if (!service_playlist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when its row still holds the item the
					// service is playing. Otherwise the playing item is searched in the new list,
					// first as an item and then by uri. For example, uri X playing at row 4 of the
					// old list and found at row 2 of the new one makes row 2 current.
					int current_index = service_playlist.getCurrentIndex();
					if (current_index == -1 || !AudioItem.areSame (service_playlist.getItem(current_index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						current_index = -1;
						if (currentItem != null) {
							current_index = newPlaylist.indexOf(currentItem);
							if (current_index == -1) {
								current_index = newPlaylist.indexOfUri (currentItem.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(current_index)) {
						newPlaylist.setCurrentIndex(current_index);
					}
				}
				// The playback state is copied whenever the service had a playlist, so the rows
				// show the correct playing or paused marker.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
        // The adapter is created once, with this activity passed for each of its first three
        // parameters. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_radio24823));
        }
        else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
        }
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastPosition);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
	    		// Auto-play needs a connected service, and it plays only when the service is
	    		// stopped or is paused on a different playlist. A track the user already has
	    		// playing or paused here is never interrupted. autoPlayTrack is cleared either
	    		// way.
	    		if (autoPlayTrack >= 0) {
	    			boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
    				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
    					playTrack (autoPlayTrack);
    				}
	    			autoPlayTrack = -1;
	    		}
	    		else {
	    			if (!autoPlayPending) {
	    				return;
	    			}
					boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
						playTrack (0);
					}
	    		}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * The mode is set on both the activity's and the service's playlist, which can be different
	 * objects, and then written to preferences. commit writes synchronously before the toast
	 * appears.
	 */
	private void setShuffleMode (ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}
	
	/**
	 * Repeat mode goes to the service's own setter, then to the local playlist, then to
	 * preferences.
	 */
	private void setRepeatMode (RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast (message);
		}
	}
	
	/**
	 * Looks first at the playlist, then at the service, and falls back to SEQUENTIAL when there is
	 * neither.
	 */
	private ShuffleMode getShuffleState() {
		ShuffleMode shuffleState = null;
		if (shuffleState == null) {		
			if (playlist != null) {
				shuffleState = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleState = audioService.getShuffleMode();
			}
			else {
				shuffleState = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleState;
	}
	
	private void setTimeText(String timeText) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(timeText);
    	}
    }
	
	private void setTrackTitle (String trackTitle) {
		// The text is recorded before the view lookup, so it is saved and compared even while the
		// controls are absent.
		statusText = trackTitle;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
	}
	
	/**
	 * The current row is moved before anything is sent, and the item is taken from the adapter.
	 * With no adapter item, or no service, only the playlist's current row changes and nothing
	 * starts playing.
	 */
	private void playTrack (int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem (position);
		}
		if (item != null) {
			if (audioService != null) {
	    		audioService.setPlaylist (playlist);
	    		audioService.playerType = 3;
	    		audioService.setAutoPlay(false);
				Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				sendIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
				startService(sendIntent);
				// Clearing the title view makes refreshPlaybackUi set the title again from the
				// service. If the service is not bound yet, the same play intent is used to bind,
				// and onServiceConnected refreshes once it connects.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(sendIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	private void refreshPlaybackUi () {
		// Acts only while the service holds this screen's playlist. The title is replaced only
		// when no title view is cached, so a text set by a broadcast is not overwritten.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle (audioService.getNowPlayingText());
				}
				// A position of -1 shows 0:00. While playing, any earlier updater is removed
				// before a new one is posted one second ahead, so updates never run twice.
				int position = audioService.getPosition();
				if (position != -1) {
					String timeText = TimeFormatter.format(position);
					setTimeText (timeText);
				}
				else {
					String timeText = "0:00";
					setTimeText (timeText);
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				String timeText = "0:00";
				setTimeText (timeText);				
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The same listener serves both the yes and no buttons and tells them apart by the button
	 * code.
	 */
	private void showPermissionDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, onClickListener)
			.setNegativeButton(android.R.string.no, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private boolean isPhone() {
	    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);    
	    // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides
	    // the ringtone option.
	    return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	private void startRefreshSpinner () {
    	// When the refresh item is not available yet, the request is stored in refreshSpinning and
    	// onCreateOptionsMenu starts the spinner later.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshSpinning = false;
    	}
    	else {
    		refreshSpinning = true;
    	}
	}
	
	private void stopRefreshSpinner () {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshSpinning = false;
	}
	
	/**
	 * True when the service holds this screen's playlist, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private void updatePlayPauseButtons (boolean isPlaying) {
		// The pause button is visible only while the service is playing this playlist. In every
		// other case, play is shown instead.
		boolean playlistPlay = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById (R.id.play);
		}
		if (playButton != null) {
			if (playlistPlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById (R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 no separate grant exists, so writing settings is always allowed
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}
	
	private String getSoundTypeName (int type) {
		// Only the three RingtoneManager types used in this class are accepted. Any other value
		// throws IllegalArgumentException.
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + type);
		}
		return getString (resId);
	}
	
	private void setTrackSound (int position, int soundType) {
		// The checks run in order: external storage mounted, playlist present, valid row, not a
		// live stream, and ringtone only on a phone. Each failure shows its own toast. If all
		// pass, SetRingtoneService receives the item, the playlist folder and the sound type.
		boolean availableSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (availableSD) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex (position)) {
					item = playlist.getItem (position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setRingtoneIntent = new Intent(Radio24823.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService (setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The lookup is over, so the running task and the item are dropped, as showTrackInfo does, and
	 * the dialog opens scrolled to the top. Used by Radio24823TrackInfoListener and Radio24823ShowInfoRunnable.
	 */
	void resetTrackInfoState() {
		metadataTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Puts the title into a track-info dialog that is already built. Its other sections are
	 * filled by onPrepareDialog when showDialog follows.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(trackInfoTitle);
			}
		}
	}
	
	/**
	 * Drops the track-info dialog, so the showDialog that follows builds it anew.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}
	
	private boolean isNewHtml (String infoUrl) {
		// A null uri is never treated as new, so a stream without a uri skips the lookup and shows
		// empty info.
		return (infoUrl != null && !infoUrl.equals(lastBadHtml));
	}
	
	void showTrackInfo (AudioItem audioItem, TrackInfo2 info) {
		// The task and item are cleared at once. The dialog work is posted to the handler, which
		// was created with the activity and so runs on that thread.
		metadataTask = null;
		pendingTrackItem = null;
    	if (handler != null) {
    		final AudioItem item = audioItem;
    		final TrackInfo2 trackInfo = info;
    		handler.post (new Runnable () {
				@Override
				public void run() {
					removeDialog (3);
					String shoutcastDescription = "";
					// Empty info is recognised by identity with TrackInfo2.empty(). With info, the
					// title becomes the item title, two line separators and the song title, for
					// example "Radio One", a blank line, then "Some Song".
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String sep = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The station summary is five lines: online or offline (any status other
						// than 0 counts as online), current and unique listeners, peak listeners,
						// maximum listeners, and bitrate.
						String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current_listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						String peak_listeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						String max_listeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
						shoutcastDescription = status + sep + current_listeners + sep + peak_listeners + sep + max_listeners + sep + bitrate;
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (2);
					isNewHtml (item.uri);
				}
			});
    	}
	}
	
	private void savePlaylistPosition() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is stored. -1, meaning no row is fully visible, is stored as
		// 0, so setupList scrolls to the top.
		int lastPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (lastPosition == -1) {
			lastPosition = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", lastPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A shareable
	 * item appends a space and its url. Without a title, only the url is used. A non-empty result
	 * is wrapped in the listening_to string.
	 */
	private String describeNowPlaying (AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With no album, the artist and year follow the title directly, for example title
				// "Song", artist "B" and year "2001" give "Song (B, 2001)". An album always comes
				// first when present.
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {							
						text += album;
						if (hasArtist) {
							text += ", ";
							text += artist;
						}
						if (hasYear) {
							text += ", ";
							text += year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", ";
							text += year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}
				if (audioItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}		
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}
	
	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a quick series of mode changes replaces the message
			// instead of queueing one toast after another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private Toast toast = null;
	
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	// Each run shows the service position and posts itself again one second later only
        	// while the service is playing, so the updates stop when playback pauses or ends. It
        	// posts on the seek bar when there is one, otherwise on the time view.
        	if (audioService == null) {
        		return;
        	}
        	if (seekBar == null) {
        		int position = audioService.getPosition();
				if (position != -1) {
					String timeText = TimeFormatter.format(position);
					setTimeText (timeText);
				}
				else {
					String timeText = "0:00";
					setTimeText (timeText);
				}
        		if (audioService.isPlaying()) {
        			timeCurrentView.postDelayed(progressUpdater, 1000);
        		}
        	}
        	else {
        		int position = audioService.getPosition();
        		if (position != -1) {
        			seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText (timeText);
				}
        		else {
        			seekBar.setProgress(position);
					String timeText = "0:00";
					setTimeText (timeText);
				}
        		if (audioService.isPlaying()) {
        			seekBar.postDelayed(progressUpdater, 1000);
        		}
        	}
        }   
    };

	/*
	 * Track info callbacks
	 */
	
	private static final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
		private final Radio24823 activity;
		private final AudioItem audioItem;
		
		StreamInfoListener(Radio24823 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public void onTrackInfo(TrackInfo2 info) {
			// A null or empty result records the stream's uri as bad, so a later request for the
			// same stream skips the lookup. Either way, showTrackInfo opens the dialog.
			if (info == null || info == TrackInfo2.empty()) {
				activity.lastBadHtml = audioItem.uri;
			}
			activity.showTrackInfo(audioItem, info);
		}
		
		@Override
		public void onError(String url, int code) {
			// The null result that follows records the url.
		}
	}
	
	private static final class MetadataListener implements TrackInfoListener {
		private final Radio24823 activity;
		private final AudioItem audioItem;
		
		MetadataListener(Radio24823 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo info) {
			// A file whose tags can't be read counts as one without tags.
			final String title = info != null ? info.title : null;
			final String album = info != null ? info.album : null;
			final String artist = info != null ? info.artist : null;
			final String year = info != null ? info.year : null;
			// The lookup state is cleared at once, and the dialog work is posted to the activity's
			// handler. An empty tag title falls back to the item's own title.
			activity.metadataTask = null;
			activity.pendingTrackItem = null;
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						activity.trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
						activity.trackInfoAlbum = album;
						activity.trackInfoArtist = artist;
						activity.trackInfoYear = year;
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = audioItem.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(2);
					}
				});
			}
		}
	}
	
	/**
	 * Only removes the progress dialog.
	 */
	private static final class AssetErrorRunnable implements Runnable {
		private final Radio24823 activity;
		private final AudioItem audioItem;
		
		AssetErrorRunnable(Radio24823 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}
	
	/**
	 * Only removes the progress dialog.
	 */
	private static final class NoTrackRunnable implements Runnable {
		private final Radio24823 activity;
		
		NoTrackRunnable(Radio24823 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackCacheTask cacheTask;
	
	/**
	 * Reconciles, in the background, each playlist row's cache record with the files on disk and
	 * with what the service is playing, and reports whether any record changed. The activity field
	 * must be set before execute, because every step reads through it.
	 */
	@SuppressWarnings("rawtypes")
	final class TrackCacheTask extends AsyncTask {
		
		/**
		 * Owning activity
		 */
		
		Radio24823 activity;
		
		@Override
		protected final Object doInBackground (Object... arg0)
		{
			boolean modified = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = CachePolicy.isStorageAvailable();
				boolean autoDownloadEnabled = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isServicePlayList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = isServicePlayList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Cancellation is checked before each row, so onStop's cancel ends the
						// loop early and returns whatever has been found so far.
						if (isCancelled()) {
							return new Boolean(modified);
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isMatchingSame = audioItem.isSameAs (serviceItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked available whose file is gone becomes
								// unavailable. A DOWNLOADED record not marked available becomes
								// available if its file exists, and is reset to NONE otherwise.
								if (cacheItem.available) {
									boolean cacheAvailable = cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (!cacheAvailable) {
										activity.audioCacheService.setAvailable(url, false);
										modified = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cacheAvailable = cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
												new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
										if (cacheAvailable) {
											activity.audioCacheService.setAvailable(url, true);
										}
										else {
											activity.audioCacheService.setStatus (url, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloadable, non-stream rows start downloading when
								// automatic download is allowed. A PLAYING or STREAMING mark left
								// on a row the service is not playing is changed to STOPPED.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlayList || !isMatchingSame)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current row is marked STREAMING, PLAYING or PAUSED.
							// When the service is stopped, the row's record is left as it is.
							if (isServicePlayList && isMatchingSame) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}
								activity.audioCacheService.setStatus(url, state);
								modified = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the file checks run and no playback marks
					// change.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							return new Boolean(modified);
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.available) {
									boolean cacheAvailable = cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (cacheAvailable) {
										continue;
									}
									activity.audioCacheService.setAvailable(url, false);
									modified = true;
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean cacheAvailable = cacheAllowed && activity.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.path)).exists();
									if (cacheAvailable) {
										activity.audioCacheService.setAvailable(url, true);
									}
									else {
										activity.audioCacheService.setStatus (url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The list is redrawn only when the task finished uncancelled and something changed.
			if (!isCancelled()) {
				if (modified) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}

	}

}
