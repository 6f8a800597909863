/*
 * Runs the screen for one list of radio tracks, playing them through AudioService and caching them
 * through AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the list, unbinds the services and unregisters the receivers. The
 * list is built straight from resource arrays, or else loaded from a file or expanded by the
 * Radio24817_PlaylistManager service, whose broadcasts swap in the new playlist. Controls send
 * intents to AudioService through startService, and its state broadcasts drive the seek bar, time
 * label, title and play/pause buttons. The per-track context menu covers ringtones, sharing,
 * downloads and a track-info dialog; a ringtone request waits in pendingType and pendingTrackIndex
 * while the permission steps run.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

public class Radio24817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * this activity with the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. It is null until the
	 * first connection, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBinding is set in onStart before bindService returns, and audioCacheBound once the
	 * connection arrives. onStop unbinds when either is true, so a bind still in flight is
	 * released too.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState saves it and onPrepareDialog
	 * restores it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo fields hold what the track-info dialog shows. They go through the instance
	 * state so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog. onSaveInstanceState stores it,
	 * and onCreate restores it, taking a non-null value as a sign that a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * While this equals a live stream's uri, onPrepareDialog skips the stream lookup for that
	 * stream and shows empty info at once.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, playback of track 0 starts once both the service and the playlist are present;
	 * onServiceConnected and refreshPlaylistView clear it after acting.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Asks for the refresh action to be shown expanded once the options menu exists (see
	 * updateRefreshAction).
	 */
	private boolean refreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the instance
	 * state and set when the list is expandable.
	 */
	private boolean refreshNeeded;
	boolean trackInfoShowing;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Index passed to StationNames.getName to build the share text when no track description is
	 * available.
	 */
	int fallbackIndex = -1;
	/**
	 * A value of -1 means no ringtone request is pending. Otherwise this holds MENU_RINGTONE,
	 * MENU_NOTIFICATION or MENU_ALARM, which also serves as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * onStart replaces this default with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults used until applyToolbarColors replaces them with theme or swatch colors.
	 */
	private int toolbarIconColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * The next visibility the blinker will set on the time label; see blinker.
	 */
	private boolean labelVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * onServiceConnected or refreshPlaylistView uses it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Put into every play intent and set on the service's playerType so the service knows which
	 * screen drives it.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * Name of the private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
	 * from getPreferences, which holds list position and player state.
	 */
	private static final String PERSIST_DATA_FILE = "com.mivorio.dev137436.app249763.AudioActivity";
	/**
	 * File used by load, save and expand requests and by the reload intent built for
	 * download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio24817_playlist.json";

	// Context menu groups; the first three also serve as permission request codes
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	/**
	 * MENU_SHARE and the groups after it are only context menu groups; the menu item id always
	 * carries the track index.
	 */
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_RESUME = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Request code for the write-settings screen; onActivityResult matches it to resume a pending
	 * ringtone request.
	 */
	private static final int REQUEST_SETTINGS = 50;
	/**
	 * Action string of the system screen that grants permission to modify system settings; the
	 * intent names this app's package as its data.
	 */
	private static final String ACTION_MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";

	/**
	 * Ids for the legacy showDialog API. They are a separate numbering from the menu groups, so
	 * the shared value 2 does not clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
    /**
     * Playback service connection. It takes the service from the binder and then reconciles the
     * service's playlist with this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's reference can yield null, which is why every later step checks
			// audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// Updates the title, time and buttons before the playlists are reconciled; the blink
			// then resumes if this list is paused.
			refreshPlaybackState();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// When the service already holds a non-empty list that isSameAs this one, the screen
			// adopts the service's instance so both share one current index and state. Otherwise
			// this list is pushed to the service with autoplay off.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
        			if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
            			if (playlist.isSameAs(servicePlaylist)) {
            				playlist = servicePlaylist;
		     	    		audioService.playerType = PLAYER_TYPE_RADIO;
        		     		audioService.setAutoPlay(false);
        		     		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        		     		if (listAdapter != null) {
        		     			listAdapter.setPlaylist(servicePlaylist);
        		     		}
            			}
            		} else {
      	    			audioService.setPlaylist(playlist);
	     	    		audioService.playerType = PLAYER_TYPE_RADIO;
	     	    		audioService.setAutoPlay(false);
            		}
        			// A pending auto-play track wins over refreshPending, and both are cleared so
        			// neither fires again on a later reconnect.
        			if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					} else if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
			}
		}
    	
    	// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
    	@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
     };
     
     private ServiceConnection cacheConnection = new ServiceConnection() {
    	
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is switched to "audio_cache.dat" before this screen's
			// "Radio24817_cache.dat" is merged, so the merge takes place after the switch.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio24817_cache.dat");
		}
    	
    	@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Clears cacheLoader along with the bound flag; audioCacheService keeps its last
			// value.
			cacheLoader = null;
		}
     };
     
     // Toggles the current time label while playback is paused
     private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	 @Override
    	 public final void run() {
    		 // Each tick flips the label. Starting with labelVisible false, the first tick hides
    		 // the label and sets the flag true, the second shows it again, and so on.
    		 // blinker.stop callers set the label VISIBLE themselves.
    		 if (currentTimeView != null) {
    			 if (labelVisible) {
    				 currentTimeView.setVisibility(View.VISIBLE);
    			 } else {
    				 currentTimeView.setVisibility(View.INVISIBLE);
    			 }
    			 labelVisible = !labelVisible;
    		 }
    	 }
     });
     
     /**
      * Updates the time label and seek bar about once a second. It only re-posts itself while the
      * service reports playing, so the loop ends by itself on pause or stop. It is posted on the
      * seek bar when one exists, otherwise on the time label.
      */
     private Runnable progressUpdater = new Runnable() {

    	@Override
		public final void run() {
     		int trackDuration = 0;
     		boolean playing = false;
        	if (audioService != null) {
        		if (seekBar != null) {
	    			// Despite its name this holds the playback position; -1 is shown as "0:00".
	    			trackDuration = audioService.getPosition();
	    			String currentPositionText;
	    			if (trackDuration != -1) {
	    				seekBar.setProgress(trackDuration);
		    			currentPositionText = TimeFormatter.format(trackDuration);
		    			setCurrentTime(currentPositionText);
	    			} else {
		    			currentPositionText = "0:00";
	    				seekBar.setProgress(trackDuration);
		    			setCurrentTime(currentPositionText);
	    			}
	    			playing = audioService.isPlaying();
	    			if (playing) {
	    				seekBar.postDelayed(this, 1000);
	    			}
	    		} else {
	    			trackDuration = audioService.getPosition();
	    			if (trackDuration != -1) {
		    			String currentPositionText = TimeFormatter.format(trackDuration);
		    			setCurrentTime(currentPositionText);
	    			} else {
		    			String currentPositionText = "0:00";
		    			setCurrentTime(currentPositionText);
	    			}
	    			playing = audioService.isPlaying();
	    			if (playing) {
	    				currentTimeView.postDelayed(this, 1000);
	    			}
	    		}
        	}
		}
	};
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
  
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio24817_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Asks the shared helper whether a parent screen can be reached, using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Class names of possible parent screens, read from a string-array resource.
	 */
	@Override
  	public String[] getParentClassNamesArray() {
      	return getResources().getStringArray(R.array.activity_000_classes);
  	}
	
	/**
	 * A pageColor of -1 means no swatch page color, so the controller row keeps its background.
	 * The icon color is passed on, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int pageColor, int color) {
		if (pageColor != -1) {
			this.toolbarColor = pageColor;
			LinearLayout controllerRow = (LinearLayout) findViewById(R.id.music_controls);
			if (controllerRow != null) {
				controllerRow.setBackgroundColor(this.toolbarColor);
			}	
		}
		applyToolbarColors(color);
	}
	
	/**
	 * With color -1, the icon color comes from the toolbar theme's primary color; without a theme
	 * it keeps its previous value. Otherwise the given color is used as is. The text color starts
	 * equal to the icon color and becomes an accent of the primary color when a theme resolves.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		} else {
			this.toolbarIconColor = color;
		}
		this.toolbarTextColor = this.toolbarIconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), this.toolbarIconColor);
		}
		// Play, pause and stop icons are tinted with SRC_IN, and the title and time labels use the
		// icon color. toolbarTextColor is computed but not applied to these views.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView) findViewById(R.id.track_title);
		if (trackText != null) {
			trackText.setTextColor(this.toolbarIconColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.toolbarIconColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * e.g. title "Song", album "A", composer "C" gives "Song (A, C)"; a public URI is added after
	 * a space. Without a title only the URI is used, and a non-empty result is wrapped in
	 * listening_to.
	 */
	private String describeItem(AudioItem item) {
		String songDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearName = item.year;
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasYear = ((yearName != null) && (yearName.length() > 0));
				// Order is album, artist, year, each joined by ", ". Album "A", artist "B" and
				// year "1999" give "Song (A, B, 1999)"; only year "1999" gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += albumName;
						if (hasArtist) {
							title += ", " + artistName;
						}
						if (hasYear) {
							title += ", " + yearName;
						}
					} else if (hasArtist) {
						title += artistName;
						if (hasYear) {
							title += ", " + yearName;
						}
					} else if (hasYear) {
						title += yearName;
					}
					title += ")";
				}
				if (item.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				songDescription = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					songDescription = item.uri;
				}
			}
		}
		// An empty result stays empty rather than wrapped, so callers can test its length and use
		// the station name instead.
		return songDescription.length() > 0 ? getString(R.string.listening_to, songDescription) : "";
	}
	
	/**
	 * Return from the write-settings screen. If permission was granted and a request is pending,
	 * the flow goes on to the storage permission step with the same type and track. If not
	 * granted, the pending request is dropped.
	 */
	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		if (requestCode == REQUEST_SETTINGS) {
  			if (canWriteSettings()) {
  				if ((pendingType != -1) && (pendingTrackIndex != -1)) {
  					requestRingtonePermission(pendingType, pendingTrackIndex);
  				}
  			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
  			}
  		}
       	super.onActivityResult(requestCode, resultCode, data);
  	}
  	
  	/**
  	 * Second permission step for ringtone, notification and alarm sounds. The request is stored
  	 * first, because the permission result comes back later and only carries the type as its
  	 * request code.
  	 */
  	private void requestRingtonePermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a yes/no dialog asks first. "No" or cancel drops the
			// pending request; "yes" asks the system for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType holds the same value as type here, since it was
								// stored on entry.
								ActivityCompat.requestPermissions(Radio24817.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Storage permission is already held, so the sound is set at once and the pending
			// state is cleared.
			switch (type) {
			case MENU_RINGTONE:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_NOTIFICATION:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_ALARM:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
  	}
  	
  	/**
  	 * First step on devices that need explicit permission to write system settings. It stores the
  	 * request and offers to open the system settings page; the answer arrives in onActivityResult
  	 * with REQUEST_SETTINGS.
  	 */
  	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(ACTION_MANAGE_WRITE_SETTINGS);
						// Names this app's package so the system screen opens for this app.
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
						startActivityForResult(intent, REQUEST_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			});
  	}
  	
  	@Override
  	public void onBackPressed() {
       super.onBackPressed();
  	}

  	/**
  	 * Handles the controller row. Play hands the playlist to the service and starts its play
  	 * action at the list's current index, or at 0 when there is no list. Pause and stop only send
  	 * the service's actions.
  	 */
  	@Override
	public void onClick(View v) {
       	if (v != null) {
           	switch (v.getId()) {
           	case R.id.play:
               	if (this.audioService != null) {
               		this.audioService.setPlaylist(playlist);
               		this.audioService.playerType = PLAYER_TYPE_RADIO;
               		Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
              		int trackIndex = 0;
              		if (playlist != null) {
              			trackIndex = playlist.getCurrentIndex();
              		}
               		playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
               		playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
               		startService(playIntent);
               		String eventName = getAnalyticsEvent();
               		String activityName = getActivityTitleForAnalytics();
           		}
         		break;
          	case R.id.pause:
           		if (this.audioService != null) {
           			Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
           			startService(pauseIntent);
          		}
         		break;
          	case R.id.stop:
           		if (this.audioService != null) {
           			Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
           			startService(stopIntent);
           		}
            	break;
          	case R.id.prev:
           		// If the service is playing this list, previous and next go to the service.
           		// Otherwise only the list's own current index moves and the rows are redrawn,
           		// without any sound.
           		if (isPlayingThisPlaylist()) {
           			Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
           			startService(prevIntent);
           		} else if (playlist != null) {
               		playlist.previous();
              		RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
              		if (listAdapter != null) {
               			listAdapter.notifyDataSetChanged();
               		}
               	} else {
               		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               		toast.show();
               	}
           		break;
            case R.id.next:
             	if (isPlayingThisPlaylist()) {
             		Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
             		startService(nextIntent);
           		} else if (playlist != null) {
               		playlist.next(Playlist.AdvanceMode.MANUAL);
              		RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
              		if (listAdapter != null) {
               			listAdapter.notifyDataSetChanged();
               		}
               	} else {
               		Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
               		toast.show();
               	}
            	break;
		    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which.
		    case R.id.indicator_shuffle:
		    	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	} else {
		    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
		    	break;
		    case R.id.indicator_repeat:
		    	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
		    	// counts as OFF, so the first tap selects ONE_TRACK.
		    	switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				break;
			default:
				break;
			}
      	}
	}
	
	/**
	 * The menu item id is the track index and the group id is the action, as set in
	 * onCreateItemContextMenu. An id of -1 is left to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Only records the item and shows the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_PROGRESS.
		if (groupId == MENU_TRACK_INFO) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
		// Ringtone, notification and alarm only act when enabled for this screen. Where writing
		// system settings still needs granting, that step comes first; otherwise the flow goes
		// straight to the storage permission step.
		case MENU_RINGTONE:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENU_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(MENU_RINGTONE, itemId);
				}
			}
			return true;
		case MENU_NOTIFICATION:
			if (this.notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENU_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(MENU_NOTIFICATION, itemId);
				}
			}
			return true;
		case MENU_ALARM:
			if (this.alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(MENU_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(MENU_ALARM, itemId);
				}
			}
			return true;
		// Shares the track's description as plain text. When the track yields no description, the
		// station name from fallbackIndex is used instead.
		case MENU_SHARE:
	    	if (this.shareEnabled) {
				if (this.playlist != null) {
        			AudioItem audioItem = this.playlist.getItem(itemId);
        			if (audioItem != null) {
        				String titleWithDetails = describeItem(audioItem);
        				if (titleWithDetails.length() == 0) {
        					titleWithDetails = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
        				}
        				intent = new Intent(android.content.Intent.ACTION_SEND);
        				intent.setType("text/plain");
        				intent.putExtra(android.content.Intent.EXTRA_TEXT, titleWithDetails);
        			} else {
        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
       				startActivity(intent);
       			}
			}
			return true;
        // Only for downloadable items that are not live streams. A PendingIntent to the service's
        // play action is built, carrying track index, player type, playlist id, manager prefix,
        // title and a nested PendingIntent that reloads the playlist file. It is handed to the
        // cache service so playback can start after the download.
        case MENU_DOWNLOAD_AND_PLAY:
        	if (this.playlist != null) {
	     		AudioItem audioItem = this.playlist.getItem(itemId);
	     		if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
	     			// Each PendingIntent gets a fresh request code from IdGenerator.next();
	     			// PendingIntents with equal intents and request codes would otherwise be
	     			// reused.
	     			int broadcastRequestCode = IdGenerator.next();
	     			Playlist livePlaylist = this.playlist;
	         		String title = audioItem.title;
	         		Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
	                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
	                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
	                if (livePlaylist != null) {
	                	playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", livePlaylist.id);
	                }
	                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24817_PlaylistManager.getActionPrefix());
	                if ((title != null) && !title.isEmpty()) {
	                	playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
	                }
	                Intent loadIntent = Radio24817_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
	                		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	     			PendingIntent broadcastIntent = PendingIntent.getService(this, broadcastRequestCode, playIntent, 0);
	     			// The break leaves the switch and reaches the shared return at the end. A null
	     			// PendingIntent shows an error toast instead.
	     			if (broadcastIntent != null) {
	     				if (audioCacheService != null) {
	     	        		audioCacheService.download(audioItem.uri, false, true, broadcastIntent);
	     	        	} else {
	     	        		Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	     	                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
	     	                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
	     	                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", broadcastIntent);
	     	         		startService(downloadIntent);
	     	        	}
	     				break;
	     			}
	     			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	     			return true;
	     		}
        	}
        	return true;
        // Downloads without playing: a direct call when the cache service is bound, otherwise a
        // start command with AUTOPLAY false.
        case MENU_DOWNLOAD:
        	if (this.playlist != null) {
        		AudioItem audioItem = this.playlist.getItem(itemId);
        		if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
        			if (audioCacheService != null) {
        				audioCacheService.downloadFile(audioItem.uri);
        				return true;
        			}
        			Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
        			downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
        			startService(downloadIntent);
        			return true;
        		}
        	}
        	return true;
        // Cancelling needs the bound cache service; when it is not bound the menu item does
        // nothing.
        case MENU_CANCEL_DOWNLOAD:
        	if ((this.playlist != null) && (audioCacheService != null)) {
        		AudioItem audioItem = this.playlist.getItem(itemId);
        		if (audioItem != null) {
        			audioCacheService.cancelDownload(audioItem.uri);
        			return true;
        		}
        	}
        	return true;
		// Play and resume both restart the chosen track through playTrack.
		case MENU_PLAY:
		case MENU_RESUME:
			playTrack(itemId);
			break;
		// Pause and stop only act when the service holds this list and the chosen row is its
		// current track; otherwise the item is ignored.
		case MENU_PAUSE:
          	if ((this.audioService != null) && (this.playlist != null)
          			&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
           		this.audioService.playerType = PLAYER_TYPE_RADIO;
           		this.audioService.setAutoPlay(false);
	           	Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	           	startService(pauseIntent);
           	}
           	return true;
		case MENU_STOP:
          	if ((this.audioService != null) && (this.playlist != null)
          			&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
           		this.audioService.playerType = PLAYER_TYPE_RADIO;
           		this.audioService.setAutoPlay(false);
           		Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
           		startService(stopIntent);
           	}
           	return true;
        // On the current track the service position is reset and, if the cache is bound, its
        // stored progress is set to 0. For any other track only the cached progress is zeroed.
        // Rows are redrawn only when something changed.
        case MENU_RESET_POSITION:
        	boolean changed = false;
        	if ((this.audioService != null) && (this.playlist != null)) {
	       		if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
	       			this.audioService.playerType = PLAYER_TYPE_RADIO;
	       			this.audioService.setAutoPlay(false);
	       			this.audioService.resetPosition();
	       			if (audioCacheService != null) {
	       				audioCacheService.setProgress2(playlist.getUri(itemId), 0);
	       			}
	       			changed = true;
	       		} else if (audioCacheService != null) {
	       			audioCacheService.setProgress2(playlist.getUri(itemId), 0);
	       			changed = true;
	       		}
				if (changed) {
	        		RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
	        		if (listAdapter != null) {
	         			listAdapter.notifyDataSetChanged();
	        		}
        		}
        	}
			return true;
        // Deletes the cached file through the bound service, or with a DELETE start command when
        // it is not bound.
        case MENU_DELETE_DOWNLOAD:
        	if (this.playlist != null) {
        		AudioItem audioItem = this.playlist.getItem(itemId);
        		if (audioItem != null) {
        			if (audioCacheService != null) {
        				audioCacheService.deleteCache(audioItem.uri);
        				return true;
        			}
        			Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        			deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
        			startService(deleteIntent);
        			return true;
        		}
        	}
        	return true;
		default:
			return super.onContextItemSelected(item);
		}
		String eventName = getAnalyticsEvent();
		String activityName = getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Negative indexes from the adapter are ignored; any other index starts that track.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		String eventName = getAnalyticsEvent();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the menu only for a valid index. The header uses the item's title and the track-info
	 * entry is added only when the item exists. Ringtone also needs a telephony radio, and each
	 * sound or share entry needs its flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
     	if (this.playlist != null) {
     		if (playlist.isValidIndex(trackIndex)) {
     			AudioItem item = this.playlist.getItem(trackIndex);
     			if (item != null) {
     				menu.setHeaderTitle(item.title);
         			menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
     			} else {
     				menu.setHeaderTitle(R.string.audio_context_menu_title);
     			}
         		if (this.ringtoneEnabled && hasTelephony()) {
         			menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
         		}
        		if (this.notificationEnabled) {
         			menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         		}
      	    	if (this.alarmEnabled) {
        			menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        		}
         		if (this.shareEnabled) {
          			menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        		}
     		}
     	}
	}
     
     /**
      * Background pass that brings the cache records of this list's tracks into line with the
      * files on disk and, when the playback service is bound, with what it is playing. It returns
      * whether any record changed, and onPostExecute redraws the rows then unless the task was
      * cancelled.
      */
     final class CacheSyncTask extends AsyncTask {
    	
    	@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// canCache requires usable storage and canPrefetch allows queued downloads; both are
			// read once per pass.
			if ((playlist != null) && (audioCacheService != null)) {
				boolean canCache = CachePolicy.isStorageAvailable();
				boolean canPrefetch = CachePolicy.isDownloadAllowed();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem playingItem = null;
					// When another list is playing, AudioItem.empty() stands in for the current
					// item in the isSameAs test.
					if (isPlaylistPlaying) {
						playingItem = audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A record marked available whose file is gone, or whose storage
								// is unusable, is marked unavailable. A DOWNLOADED record not
								// marked available is marked available if its file exists,
								// otherwise reset to NONE.
								if (cacheItem.available) {
									if (!(canCache && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCache && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued records start downloading when allowed. PLAYING or
								// STREAMING records for items that are not the one now playing
								// become STOPPED.
								if (canPrefetch && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if (!isPlaylistPlaying || !isPlayingItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing item takes its state from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. Any other state skips
							// the write through continue.
							if (isPlaylistPlaying && isPlayingItem) {
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the availability checks run; records that
					// need no change are skipped with continue.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (canCache && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canCache && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setAvailable(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean (changed);
		}
		
    	@Override
		protected final void onPostExecute(Object result) {
	    	Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
		    	if (recyclerView != null) {
		    		RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
		    		if (listAdapter != null) {
		    			listAdapter.notifyDataSetChanged();
		    		}
		    	}
			}
		}
		
    	@Override
		protected final void onCancelled() {
			
		}
	}
     
     /**
      * Broadcasts from the playback service. All of them are ignored unless the service is playing
      * this screen's list.
      */
     public class AudioServiceReceiver extends BroadcastReceiver  {  

		@Override
		public void onReceive(Context context, Intent intent) {
         	String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
	         	if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
	         		String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
	         		int streamType = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					RecyclerView.Adapter listAdapter;
	  				switch (playbackState) {
	  				// Stopped resets the bar and time, shows the play button and stops the blink
	  				// with the label visible. The title is cleared unless it currently shows the
	  				// no_track text.
	  				case Stopped:
	  				 	if (seekBar == null) {
	  						seekBar = (SeekBar) findViewById(R.id.seekbar);
	  				 	}
	  				 	if (seekBar != null) {
	  				 		seekBar.setProgress(0);
	  				 	}
	  				 	setCurrentTime("0:00");
	  				 	updatePlayButtons(false);
	  				 	if (blinker != null) {
	  				 		if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
	  				 		}
	  				 	}
		  				if (statusText != null) {
		  					if (!statusText.equals(getString(R.string.no_track))) {
		  						setTrackTitle("");
		  					}
		  				}
	  				 	break;
	  				// Preparing shows the service's now-playing text and the pause button, and
	  				// resets bar and time.
	  				case Preparing:
	  					if (audioService != null) {
	  	  					setTrackTitle(audioService.getNowPlayingText());
	  	  				}
	  					updatePlayButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
	  					if (seekBar != null) {
	  						seekBar.setProgress(0);
		  				}
	  					setCurrentTime("0:00");
	  					break;
	  				// Paused shows the play button and starts blinking the time label.
	  				case Paused:
	  					updatePlayButtons(false);
	  					if (blinker != null) {
	  						blinker.start();
	  					}
		  				break;
	  				// Playing goes through refreshPlaybackState, which also restarts the
	  				// one-second progress updater.
	  				case Playing:
	  					refreshPlaybackState();
	  					updatePlayButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
	  							currentTimeView.setVisibility(View.VISIBLE);
							}
						}
	  					break;
	  				default:
	  					break;
	  				}
	    			// Rows are redrawn after every state change so their indicators follow
	    			// playback.
	    			listAdapter = recyclerView.getAdapter();
	    			if (listAdapter != null) {
	     				listAdapter.notifyDataSetChanged();
	    			}
	            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (seekBar != null) {
	            		int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
	            		seekBar.setProgress(position);
	            		setCurrentTime(TimeFormatter.format(position));
	            	} else {
	            		int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
	            		setCurrentTime(TimeFormatter.format(position));
	            	}
	            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String playingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
	            	if ((playingText == null) || (playingText.length() == 0)) {
	            		playingText = getString(R.string.no_track);
	            	} else if (audioService != null) {
	            		if (audioService.getState() == AudioService.PlaybackState.Stopped) {
	            			if (statusText != null) {
	            				if (!statusText.equals(getString(R.string.no_track))) {
	            					playingText = "";
	            				}
	            			}
	            		}
	            	}
            		setTrackTitle(playingText);
	            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
	            	
	            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
	        		// An error message from the service replaces the title; a broadcast without a
	        		// message changes nothing.
	        		String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
	        		if (errorMessage != null) {
	        			setTrackTitle(errorMessage);
	        		}
	            }
			}
		}
     }

     /**
      * Results from the playlist manager service, which hands over the new list through the static
      * getLoadedPlaylist.
      */
     public class PlaylistManagerReceiver extends BroadcastReceiver  {  

		@Override
		public void onReceive(Context context, Intent intent) {
         	String action = intent.getAction();
         	if ("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         		// Decided against the old list before it is replaced. The new list goes to the
         		// service when the service's list isSameAs the old one, or when the service has
         		// none.
         		boolean applyLivePlaylist = false;
         		if (audioService != null) {
         			Playlist livePlaylist = audioService.getPlaylist();
         			if (livePlaylist != null) {
         				if (livePlaylist.isSameAs(playlist)) {
         					applyLivePlaylist = true;
         				}
         			} else {
         				applyLivePlaylist = true;
         			}
         		}
         		// Repeat and shuffle modes are captured before the swap; the existing comment
         		// below explains why.
         		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
         		Playlist loadedPlaylist = Radio24817_PlaylistManager.getLoadedPlaylist();
         		if (loadedPlaylist != null) {
         			playlist = loadedPlaylist;
         			// A loaded list keeps the current repeat mode and this activity's shuffle
         			// mode, whatever the file held.
         			playlist.repeatMode = repeatMode;
         			playlist.shuffleMode = shuffleMode;
         			syncServicePlaylist(playlist);
         			refreshPlaylistView();
         			savePlaylist();
         			if (applyLivePlaylist) {
		     	    	// audioService is not null here, because applyLivePlaylist is only set
		     	    	// inside the null check above.
		     	    	audioService.setPlaylist(playlist);
		     	    	audioService.playerType = PLAYER_TYPE_RADIO;
         			}
         			refreshPlaybackState();
         			if (audioService != null) {
		     			if (isPlayingThisPlaylist()) {
		     				AudioService.PlaybackState state = audioService.getState();
		     				if (state == AudioService.PlaybackState.Paused) {
		     					if (blinker != null) {
		     						blinker.start();
		     					}
		     				}
		     			}
         			}
         		}
            } else if ("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved list could be loaded, so it is built again from resources.
            	expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         		// Same swap as PLAYLIST_LOADED, except that the list is not saved from here, since
         		// expandPlaylist set SAVE_AFTER_EXPANDING. The refresh spinner is collapsed either
         		// way.
         		boolean applyLivePlaylist = false;
         		if (audioService != null) {
         			Playlist livePlaylist = audioService.getPlaylist();
         			if (livePlaylist != null) {
         				if (livePlaylist.isSameAs(playlist)) {
         					applyLivePlaylist = true;
         				}
         			} else {
         				applyLivePlaylist = true;
         			}
         		}
         		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
         		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
         		Playlist loadedPlaylist = Radio24817_PlaylistManager.getLoadedPlaylist();
         		if (loadedPlaylist != null) {
         			playlist = loadedPlaylist;
         			playlist.repeatMode = repeatMode;
         			playlist.shuffleMode = shuffleMode;
         			syncServicePlaylist(playlist);
         			refreshPlaylistView();
         			if (applyLivePlaylist) {
		     	    	audioService.setPlaylist(playlist);
		     	    	audioService.playerType = PLAYER_TYPE_RADIO;
         			}
         		}
         		hideRefreshAction();
            } else if ("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            } else if ("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only ERROR_EXPANDING acts, by collapsing the refresh spinner. valueOf throws on
            	// a status name that PlaylistStatus lacks.
            	PlaylistStatus status = null;
            	String state = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
            	if (state != null) {
            		status = PlaylistStatus.valueOf(state);
            		switch (status) {
            		case ERROR_EXPANDING:
            			hideRefreshAction();
            			break;
            		case ERROR_LOADING:
            			break;
            		case ERROR_SAVING:
            			break;
            		default:
            			break;
            		}
            	}
            }
		}
     }

     public class AudioCacheServiceReceiver extends BroadcastReceiver  {  

		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
     }

     public class SetRingtoneReceiver extends BroadcastReceiver  {  

		@Override
		public void onReceive(Context context, Intent intent) {
         	String action = intent.getAction();
         	if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
         		
            } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
            	
            }
		}
     }

     /**
      * False when either the service or this list is missing; otherwise the service's list is
      * compared with isSameAs.
      */
     private boolean isPlayingThisPlaylist() {
     	boolean playingThis = false;
     	if (audioService != null) {
     		if (playlist != null) {
     			Playlist livePlaylist = audioService.getPlaylist();
     			playingThis = playlist.isSameAs(livePlaylist);
     		}
     	}      
     	return playingThis;
     }

     /**
      * A null or empty file name counts as absent, as does an unbound cache service; otherwise the
      * cache service's path for the name is checked on disk.
      */
     private boolean isCachedFileAvailable(String fileName) {
    	 return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
    			 && new File(audioCacheService.getCachePath(fileName)).exists();
     }

     // Keeps the service's playlist in step with a freshly loaded one, carrying over the current track
     private void syncServicePlaylist(Playlist newPlaylist) {
    	 // Callers have already assigned newPlaylist to this.playlist, so the matches test
    	 // compares the service list with the new list.
    	 if ((audioService != null) && (newPlaylist != null)) {
    		 Playlist livePlaylist = audioService.getPlaylist();
    		 if (livePlaylist != null) {
    			 Playlist.ensureLoaded();
    			 // If the service holds an unrelated list, it is left alone and nothing is handed
    			 // over.
    			 if (!livePlaylist.matches(this.playlist)) {
    				 if (!livePlaylist.isSameAs(newPlaylist)) {
    					 return;
    				 }
    				 // If the service list has no current index, or its current item is not the
    				 // playing item, the playing item is found in the new list, first by identity
    				 // and then by uri. Index -1 (not found) leaves the new list's index
    				 // unchanged.
    				 int index = livePlaylist.getCurrentIndex();
    				 if ((index == -1) || !AudioItem.areSame(livePlaylist.getItem(index), audioService.getCurrentItem())) {
    					 AudioItem playingItem = audioService.getCurrentItem();
    					 if (playingItem != null) {
    						 index = newPlaylist.indexOf(playingItem);
    						 if (index == -1) {
    							 index = newPlaylist.indexOfUri(playingItem.uri);
    						 }
    					 } else {
    						 index = -1;
    					 }
    				 }
    				 if (newPlaylist.isValidIndex(index)) {
    					 newPlaylist.setCurrentIndex(index);
    				 }
    			 }
    			 // The new list also takes over the service's playback state before the handover.
    			 newPlaylist.playbackState = audioService.getState();
    		 }
    		 audioService.setPlaylist(newPlaylist);
    		 audioService.playerType = PLAYER_TYPE_RADIO;
    	 }
     }
     
     /**
      * Returns "radio_event", since "Radio" is lowercased before the suffix.
      */
     private static String getAnalyticsEvent() {
     	return "Radio".toLowerCase() + "_event";
     }
     
     /**
      * Private preferences file shared by the shuffle and repeat settings.
      */
     private SharedPreferences getPrefs() {
    	 return getSharedPreferences(PERSIST_DATA_FILE, MODE_PRIVATE);
     }
     
     /**
      * Stores the first fully visible row, 0 when none is, in this activity's own preferences,
      * where refreshPlaylistView reads it back. The list's playback state name and current index
      * go there too, and commit writes synchronously.
      */
     private void savePlaylistPosition() {
     	if (this.layoutManager != null) {
     		int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
     		if (firstIndex == -1) {
     			firstIndex = 0;
     		}
	     	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE); 
	        if (prefs != null) {
	     	    SharedPreferences.Editor prefsEditor = prefs.edit();
	     	    if (prefsEditor != null) {
	     			prefsEditor.putInt("listIndex", firstIndex);
	     			if (this.playlist != null) {
	     				AudioService.PlaybackState playingMode = this.playlist.playbackState;
	     				prefsEditor.putString("playerState", playingMode.name());
	     				int currentTrack = this.playlist.getCurrentIndex();
	     				prefsEditor.putInt("currentTrack", currentTrack);
	     			}
	     			prefsEditor.commit();
	     		}
	     	}
     	}
     }
     
  	/**
  	 * Priority is the screen's list, then the service, then SEQUENTIAL.
  	 */
  	private Playlist.ShuffleMode getPlaylistMode() {
	    Playlist.ShuffleMode shuffleMode = null;
	    if (shuffleMode == null) {
	    	if (this.playlist != null) {
		    	return playlist.shuffleMode;
	    	}
	    	if (this.audioService != null) {
	    		return audioService.getShuffleMode();
	    	}
	    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	    return shuffleMode;
  	}

  	/**
  	 * Applies the mode to this list and to the service's list, then persists it under
  	 * PLAYLIST_MODE.
  	 */
  	private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
  		if (this.playlist != null) {
  			this.playlist.shuffleMode = mode;
  		}
  		if (this.audioService != null) {
  			Playlist livePlaylist = this.audioService.getPlaylist();
  			if (livePlaylist != null) {
  				livePlaylist.shuffleMode = mode;
  			}
  		}
		SharedPreferences prefs = getPrefs();
     	if (prefs != null) {
         	SharedPreferences.Editor prefsEditor = prefs.edit();
         	if (prefsEditor != null) {
    	    	prefsEditor.putString("PLAYLIST_MODE", mode.name());
    	    	prefsEditor.commit();
    	    }
    	}
     	// The toast only appears for a non-empty status; the options-menu paths pass null and stay
     	// silent.
     	if (status != null) {
     		if (status.length() > 0) {
     			showToast(status);
     		}
     	}
  	}
  	
  	/**
  	 * Builds the controller row, the list view and the list itself, and restores the dialog and
  	 * refresh state that onSaveInstanceState wrote.
  	 */
  	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio24817_activity_title);
		// The controller row is inflated from a ViewStub; if inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated layout keeps the id its own root declares.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated row, so they are looked up only after the stub has been
		// inflated.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean showTrackInfo = false;
		// A restored pendingItem means an info fetch was running, so showTrackInfo is set; that
		// changes the load age used below.
		if (savedInstanceState != null) {
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation after a rotation does not start
		// the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); 
			boolean autoDownload = intent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// When the manager is already loading, no second request is sent; the result arrives
		// through PlaylistManagerReceiver.
		boolean hasLiveLoader = Radio24817_PlaylistManager.isLoading(this);
		if (!hasLiveLoader) {
	    	// An expandable list is loaded from its file with a maximum age of 86400000 ms (24
	    	// hours). While the track-info dialog is showing or being restored, 0 is passed
	    	// instead.
	    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24817_track_types, R.array.Radio24817_track_files);
	    	if (this.playlistExpandable) {
	    		this.refreshNeeded = true;
	        	long maxAge = 86400000;
	    		if (!this.trackInfoShowing && !showTrackInfo) {
	    			maxAge = 86400000;
	    		} else {
	    			maxAge = 0;
	    		}
	      		loadPlaylist(maxAge);
	    	} else {
	    		// A list that cannot be expanded is built at once from the four resource arrays,
	    		// with AUTOMATIC source, repeat OFF and the current shuffle mode.
	    		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    		builder.id = "Radio24817/radio_playlist_249763_137436_24817";
	    		Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio24817_track_files, R.array.Radio24817_track_titles,
	                				R.array.Radio24817_track_descriptions, R.array.Radio24817_track_types);
	    		trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	    		trackBuilder.shuffleMode = this.getPlaylistMode();
	    		trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
	    		trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
	    		this.refreshPlaylistView();
	    	}
    	} else {
    		// While a load is running, a fresh start still decides whether the refresh item is
    		// needed; a recreation keeps the restored value.
    		if (savedInstanceState == null) {
		    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24817_track_types, R.array.Radio24817_track_files);
		    	this.refreshNeeded = this.playlistExpandable;
    		}
    		// An expansion already in progress shows the refresh spinner.
    		if (Radio24817_PlaylistManager.isExpanding(this)) {
    			this.updateRefreshAction();
    		}
    	}
		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		// The rotation is read once at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Share is forced onto the toolbar when visible, otherwise removed. Refresh is kept only when
	 * refreshNeeded, and a spinner asked for before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgress) {
				updateRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument form.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
  	
	/**
	 * Saves an expandable list unless the manager is still saving or expanding. It then cancels
	 * the cache pass, unbinds both services, unregisters the three receivers, stops the blink and
	 * progress updates and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean doSave = false;
		if (!Radio24817_PlaylistManager.isSavingOrExpanding(this)) {
			doSave = true;
		}
		if ((doSave && this.playlistExpandable)) {
			this.savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
    	// A bind still starting is also unbound, since bindService was already called for it.
    	if (this.audioServiceBound || this.audioServiceStarting) {
      		this.unbindService(this.playerConnection);
      		this.audioServiceBound = false;
      		this.audioServiceStarting = false;
    	}
    	if (this.audioCacheBound || this.audioCacheBinding) {
    		this.unbindService(this.cacheConnection);
    		this.audioCacheBound = false;
    		this.audioCacheBinding = false;
    	}
    	if (this.audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(this.audioServiceReceiver);
    		this.audioServiceReceiver = null;
    	}
     	if (this.setRingtoneReceiver != null) {
    		broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
    		this.setRingtoneReceiver = null;
    	}
     	if (this.playlistManagerReceiver != null) {
    		broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
    		this.playlistManagerReceiver = null;
    	}
    	if (blinker != null) {
    		blinker.stop();
    	}
    	if (this.currentTimeView != null) {
    		this.currentTimeView.removeCallbacks(this.progressUpdater);
    		this.currentTimeView.setVisibility(View.VISIBLE);
    	}
    	// Clearing trackTitleView makes refreshPlaybackState set the title again after the next
    	// start.
    	this.trackTitleView = null;
     	this.seekBar = null;
     	this.hideRefreshAction();
	}
  	
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
    	if (!this.audioServiceBound) {
    		if (!this.audioServiceStarting) {
    			this.audioServiceStarting = true;
    			// The bind intent carries the START action and the radio player type.
    			Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
    			serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
    			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    		}
    	}
    	if (!this.audioCacheBound && !this.audioCacheBinding) {
    		this.audioCacheBinding = true;
    		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	if (this.audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.audioServiceReceiver = new AudioServiceReceiver();
	    	if (this.audioServiceReceiver != null) {
	    		broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	    	}
    	}
     	if (this.setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (this.setRingtoneReceiver != null) {
	    		broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
	    	}
    	}
     	if (this.playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.playlistManagerReceiver = new PlaylistManagerReceiver();
	     	if (this.playlistManagerReceiver != null) {
	    		broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
	    	}
     	}
     	// Shows the current state at once, before any broadcast arrives.
     	this.refreshPlaybackState();
	}

	/**
	 * The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistPosition();
		this.configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio24817_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The dialog's scroll offset is read only while it is showing; otherwise the stored value
		// is saved as is.
		if (this.trackInfoShowing && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
     
	/**
	 * Collapses the refresh action view, if the menu exists, and clears any pending request to
	 * show it.
	 */
	private void hideRefreshAction() {
     	if (this.refreshMenuItem != null) {
     		MenuItemCompat.collapseActionView(this.refreshMenuItem);
     	} 
     	this.refreshProgress = false;
	}

	/**
	 * With the menu present the spinner is expanded now; otherwise refreshProgress asks
	 * onCreateOptionsMenu to do it.
	 */
	private void updateRefreshAction() {
     	if (this.refreshMenuItem != null) {
     		MenuItemCompat.expandActionView(this.refreshMenuItem);
     		this.refreshProgress = false;
     	} else {
     		this.refreshProgress = true;
     	}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
	    	LayoutInflater layoutInflater = LayoutInflater.from(this);
	    	trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				 .setTitle(R.string.track_info_dialog_title)
				 .setView(this.trackInfoView)
				 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 trackInfoShowing = false;
					 }
				 })  
				 .setOnCancelListener(new DialogInterface.OnCancelListener() {
					 @Override
					 public void onCancel(DialogInterface dialog) {
						 trackInfoShowing = false;
					 }
				 })
				 .create();
        case DIALOG_PROGRESS:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
    		// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
    		// showDialog builds and prepares it afresh.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				if (pendingTask != null) {
    					pendingTask.cancel(true);
    					pendingTask = null;
    					pendingItem = null;
    					removeDialog(DIALOG_PROGRESS);
    				}
    			}
    		});
         	return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
       	super.onPrepareDialog(id, dialog);
       	if (id == DIALOG_TRACK_INFO) {
			if (this.trackInfoShowing) {
       			if (this.trackInfoView != null) {
	        		TextView trackInfoTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
	        		if (trackInfoTitle != null) {
	        			String title = this.trackInfoTitle;
	        			if ((title != null) && (title.length() > 0)) {
	        				trackInfoTitle.setText(title);
		        		} else {
		        			trackInfoTitle.setText(getString(R.string.track_has_no_title));
		        		}
	        		}
	        		View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
	        		View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         			TextView artistName = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
         			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
         				if (artistHeading != null) {
         					artistHeading.setVisibility(View.VISIBLE);
         				}
         				if (artistLine != null) {
         					artistLine.setVisibility(View.VISIBLE);
         				}
         				if (artistName != null) {
         					artistName.setText(this.trackInfoArtist);
         					artistName.setVisibility(View.VISIBLE);
         				}
         			} else {
         				if (artistHeading != null) {
         					artistHeading.setVisibility(View.GONE);
         				}
         				if (artistLine != null) {
         					artistLine.setVisibility(View.GONE);
         				}
         				if (artistName != null) {
         					artistName.setVisibility(View.GONE);
         				}
         			}
	        		View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
	        		View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         			TextView albumName = (TextView) this.trackInfoView.findViewById(R.id.album_text);
         			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
         				if (albumHeading != null) {
         					albumHeading.setVisibility(View.VISIBLE);
         				}
         				if (albumLine != null) {
         					albumLine.setVisibility(View.VISIBLE);
         				}
         				if (albumName != null) {
         					albumName.setText(this.trackInfoAlbum);
         					albumName.setVisibility(View.VISIBLE);
         				}
         			} else {
         				if (albumHeading != null) {
         					albumHeading.setVisibility(View.GONE);
         				}
         				if (albumLine != null) {
         					albumLine.setVisibility(View.GONE);
         				}
         				if (albumName != null) {
         					albumName.setVisibility(View.GONE);
         				}
         			}
	        		View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
	        		View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         			TextView yearName = (TextView) this.trackInfoView.findViewById(R.id.year_text);
         			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
         				if (yearHeading != null) {
         					yearHeading.setVisibility(View.VISIBLE);
         				}
         				if (yearLine != null) {
         					yearLine.setVisibility(View.VISIBLE);
         				}
         				if (yearName != null) {
         					yearName.setText(this.trackInfoYear);
         					yearName.setVisibility(View.VISIBLE);
         				}
         			} else {
         				if (yearHeading != null) {
         					yearHeading.setVisibility(View.GONE);
         				}
         				if (yearLine != null) {
         					yearLine.setVisibility(View.GONE);
         				}
         				if (yearName != null) {
         					yearName.setVisibility(View.GONE);
         				}
         			}
	        		View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	        		View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         			TextView shoutcastName = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
         			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
         				if (shoutcastHeading != null) {
         					shoutcastHeading.setVisibility(View.VISIBLE);
         				}
         				if (shoutcastLine != null) {
         					shoutcastLine.setVisibility(View.VISIBLE);
         				}
         				if (shoutcastName != null) {
         					shoutcastName.setText(this.trackInfoShoutcast);
         					shoutcastName.setVisibility(View.VISIBLE);
         				}
         			} else {
         				if (shoutcastHeading != null) {
         					shoutcastHeading.setVisibility(View.GONE);
         				}
         				if (shoutcastLine != null) {
         					shoutcastLine.setVisibility(View.GONE);
         				}
         				if (shoutcastName != null) {
         					shoutcastName.setVisibility(View.GONE);
         				}
         			}
	        		View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
	        		View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         			TextView trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
         			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
         				if (descriptionHeading != null) {
         					descriptionHeading.setVisibility(View.VISIBLE);
         				}
         				if (descriptionLine != null) {
         					descriptionLine.setVisibility(View.VISIBLE);
         				}
         				if (trackInfoText != null) {
         					trackInfoText.setText(this.trackInfoDescription);
         					trackInfoText.setVisibility(View.VISIBLE);
         					// The scroll offset is restored only when a description is present,
         					// since the scroll position matters mostly for that long text.
         					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
         					if (scrollView != null) {
         						// Posted so the scroll happens after layout, when the content
         						// height is known.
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
         				if (trackInfoText != null) {
         					trackInfoText.setVisibility(View.GONE);
         				}
         			}
         		}
       		}
      	} else if (id == DIALOG_PROGRESS) {
      		// Live streams query the stream for status info unless their uri equals lastBadHtml,
      		// in which case empty info is shown at once. Assets are read through a file
      		// descriptor, and anything else is fetched over HTTP from its uri.
      		final AudioItem item = this.pendingItem;
      		if (item != null) {
	      		if (item.type.isLiveStream()) {
	      			if (isNewBadHtml(item.uri)) {
	      				this.pendingItem = item;
	      				// The status goes to showTrackInfo; a page that is no status page is
	      				// remembered in lastBadHtml (TrackInfoLoadCallback).
	      				StreamInfoTask.DownloadListener2 streamInfoListener = new TrackInfoLoadCallback(this, item);
	      				StreamInfoTask loadTask = new StreamInfoTask(streamInfoListener);
	      				pendingTask = loadTask;
	      				loadTask.execute(item.uri);
	      				return;
	      			}
	      			showTrackInfo(item, TrackInfo2.empty());
	      			return;
	      		}
      			this.pendingItem = item;
      			// The file's tags fill the dialog (TrackInfoLoadedListener).
      			TrackInfoListener trackInfoListener = new TrackInfoLoadedListener(this, item);
      			if (item.isAsset()) {
	      			AssetInfoTask loadTask = new AssetInfoTask(trackInfoListener);
	      			pendingTask = loadTask;
	      			try {
	      				String audioUri = item.uri;
	      				String audioFolder = playlist != null ? playlist.folder : null;
	      				String uri = audioUri;
	      				// The list's folder is joined to the asset name; folder "audio" and uri
	      				// "a.mp3" give "audio/a.mp3".
	      				if ((audioFolder != null) && (!"".equals(audioFolder))) {
	      					uri = audioFolder + "/" + audioUri;
	      				}
	      				AssetFileDescriptor fd = getAssets().openFd(uri);
	      				loadTask.execute(fd);
	      			} catch (IOException ex) {
	      				ex.printStackTrace();
	      				pendingTask = null;
	      				pendingItem = null;
	      				if (uiHandler != null) {
	      					// Removal is posted rather than done inside this callback, which is
	      					// still preparing that same dialog. The dialog then shows the item's
	      					// own title and description (ShowTrackInfoRunnable).
	      					uiHandler.post(new ShowTrackInfoRunnable(this, item));
	      				}
	      			}
	      			return;
      			}
  				HttpInfoTask loadTask = new HttpInfoTask(trackInfoListener);
  				pendingTask = loadTask;
	      		loadTask.execute(item.uri);
      		} else {
      			// With no item to fetch, the progress dialog is removed on the next loop pass
      			// rather than while it is still being prepared.
      			if (uiHandler != null) {
      				uiHandler.post(new Runnable() {
      					@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
      				});
      			}
      		}
      	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case MENU_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case MENU_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * one.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

     /**
      * One Toast is kept and reused, so a new message replaces the one on screen instead of
      * queueing behind it.
      */
     private void showToast(String message) {
     	if ((message != null) && (message.length() > 0)) {
     		if (toast == null) {
	     		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	     	}
     		if (toast != null) {
     			toast.setText(message);
     			toast.show();
     		}
     	}
     }
     
     /**
      * Applies the mode to the service and to this list, then persists it under REPEAT_MODE, with
      * a toast only for a non-empty status.
      */
     private void setRepeatMode(Playlist.RepeatMode mode, String status) {
     	if (this.audioService != null) {
     		this.audioService.setRepeatMode(mode);
     	}
		if (this.playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
      	if (prefs != null) {
      		SharedPreferences.Editor prefsEditor = prefs.edit();
          	if (prefsEditor != null) {
	      		prefsEditor.putString("REPEAT_MODE", mode.name());
	      		prefsEditor.commit();
      		}
      	}
      	if (status != null) {
      		if (status.length() > 0) {
      			showToast(status);
      		}
      	}
     }
     
     /**
      * Sets the list's current index, then reads the item from the adapter; without an item,
      * nothing is sent. The service gets this list and a play command for the index.
      */
     private void playTrack(int index) {
    	 if (playlist != null) {
    		 playlist.setCurrentIndex(index);
    	 }
    	 RecyclerView.Adapter listAdapter;
    	 listAdapter = this.recyclerView.getAdapter();
    	 AudioItem item = null;
    	 if (listAdapter != null) {
    		 item = ((PlaylistAdapter) listAdapter).getItem(index);
    	 }
    	 if (item != null) {
    		 if (audioService != null) {
     			 audioService.setPlaylist(playlist);
     			 audioService.playerType = PLAYER_TYPE_RADIO;
     			 audioService.setAutoPlay(false);
     			 Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                 playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
                 startService(playIntent);
                 // Cleared so refreshPlaybackState sets the new track's title.
                 this.trackTitleView = null;
                 // If the service is not bound yet, the play intent is also used to bind;
                 // onServiceConnected then refreshes the display.
                 if (!this.audioServiceBound) {
      	    		this.audioServiceStarting = true;
      	    		this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        	    } else {
            	    refreshPlaybackState();
        	    }
    		 }
    	 }
     }

     /**
      * Only acts when the service plays this list. With a track, it shows the title if no title
      * view is cached, shows the position, and restarts the progress updater while playing.
      * Without a track it shows "0:00". The buttons follow isPlaying in both cases.
      */
     private void refreshPlaybackState() {
     	if (audioService != null) {
     		if (isPlayingThisPlaylist()) {
     			if (audioService.hasTrack()) {
	     			if (this.trackTitleView == null) {
	     	    		String title = audioService.getNowPlayingText();
	     	    		setTrackTitle(title);
	     			}
	     			int trackDuration = audioService.getPosition();
	     			if (trackDuration != -1) {
		     			String currentPositionText = TimeFormatter.format(trackDuration);
	     				setCurrentTime(currentPositionText);
	     			} else {
	     				String currentPositionText = "0:00";
	     				setCurrentTime(currentPositionText);
	     			}
	     			boolean playing = audioService.isPlaying();
	     			if (playing) {
	     				if (currentTimeView != null) {
	     					// The updater is removed before being posted again, so repeated calls
	     					// keep a single one-second loop.
	     					currentTimeView.removeCallbacks(this.progressUpdater);
	     					currentTimeView.postDelayed(this.progressUpdater, 1000);
	     				}
	     			}
     			} else {
     				String currentPositionText = "0:00";
     				setCurrentTime(currentPositionText);
     			}
     			boolean playing = audioService.isPlaying();
     			updatePlayButtons(playing);
     		}
     	}	  	
     }
     
     /**
      * The view is looked up lazily, because it sits in the controller row inflated in onCreate.
      */
     private void setCurrentTime(String currentTime) {
    	 if (currentTimeView == null) {
    		 currentTimeView = (TextView) findViewById(R.id.time_current);
    	 }
    	 if (currentTimeView != null) {
    		 currentTimeView.setText(currentTime);
    	 }
     }
     
     /**
      * statusText is kept even when the view is missing; it is saved in the instance state and
      * compared against no_track by the receivers.
      */
     private void setTrackTitle(String title) {
    	 this.statusText = title;
    	 if (trackTitleView == null) {
    		 trackTitleView = (TextView) findViewById(R.id.track_title);
    	 }
    	 if (trackTitleView != null) {
    		 trackTitleView.setText(title);
    	 }
     }
	
	/**
	 * Names the sound type for error messages; any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
     	int stringId = 0;
      	switch (ringtoneType) {
     	case RingtoneManager.TYPE_RINGTONE:
     		stringId = R.string.ringtone;
     		break;
     	case RingtoneManager.TYPE_NOTIFICATION:
     		stringId = R.string.notification_sound;
     		break;
     	case RingtoneManager.TYPE_ALARM:
     		stringId = R.string.alarm_sound;
     		break;
     	default:
     		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
     	}
     	return getString(stringId);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast. Otherwise SetRingtoneService
	 * receives the item, the list's folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
     	String text;
     	Toast toast;
	 	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	 		if (this.playlist != null) {
	        	AudioItem item = null;
   				if (this.playlist.isValidIndex(trackIndex)) {
   					item = this.playlist.getItem(trackIndex);
   				}
    			if (item == null) {
    				toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    				toast.show();
    			} else if (item.type.isLiveStream()) {
    				text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
    				toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
	    	        toast.show();
    			} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
    				toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
	    	        toast.show();
    			} else {
    		 		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
    		 		setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
    		 		setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    		 		setRingtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    		 		startService(setRingtoneIntent);
    		 	}
	 		} else {
	        	toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
	        	toast.show();
	 		}
     	} else {
     		text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
     		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
	        toast.show();
     	}
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			default:
				break;
			// Saves the scroll position, then expands the list again from resources; the result
			// comes back as PLAYLIST_EXPANDED.
			case R.id.refresh:
				this.savePlaylistPosition();
				expandPlaylist();
				String eventName = getAnalyticsEvent();
				String activityName = getActivityTitleForAnalytics();
				handled = true;
				break;			
	        case R.id.shuffle_mode_on:
	        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;			
	        case R.id.shuffle_mode_off:
	        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;			
	        // Repeat changes from the menu need a list; without one the item falls through to the
	        // base class.
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
				break;			
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
				break;			
	        case R.id.repeat_mode_off:
	        	if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
	        	}
				break;			
	        // The text comes from the service's now-playing text, unless it is no_track, with the
	        // item's URL appended for URL items. Without a service track it comes from the current
	        // list item's description. The station name is the last fallback.
	        case R.id.share:
	        	String listeningTo = "";
	        	if ((audioService != null) && audioService.hasTrack()) {
        			String playingText = audioService.getNowPlayingText();
        			if ((playingText != null) && (playingText.length() > 0)) {
        				if (!playingText.equals(getString(R.string.no_track))) {
	        				listeningTo = getString(R.string.listening_to, playingText);
        				}
        			}
        			AudioItem playingItem = audioService.getCurrentItem();
        			if (playingItem != null) {
        				if (playingItem.isUrl()) {
        					if (listeningTo.length() > 0) {
        						listeningTo = listeningTo + " ";
        					}
        					listeningTo = listeningTo + playingItem.uri;
        				}
        			}
	        	} else {
	        		if (playlist != null) {
	        			if (playlist.getCurrentIndex() != -1) {
	        				listeningTo = describeItem(playlist.getCurrentItem());
	        			}
	        		}
	        	}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;
	        	break;
	        case R.id.stop:
	        	if (audioService != null) {
	    			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
	        	handled = true;
	        	break;
	        // Shows the no_current_track toast and does nothing else.
	        case R.id.goto_current_track:
	        	Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	        	toast.show();
	        	handled = true;
	        	break;
		}
		if (!handled) {
    		boolean parentHandled = super.onOptionsItemSelected(item);
	    	if (parentHandled) {
	    		handled = true;
	    	}
	    }
	    return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The manager receives an empty list carrying the right id, source and modes through the
	 * static setLoadedPlaylist before the EXPAND command. The command names the resource arrays
	 * and file to fill and save, and the refresh spinner is shown while it runs.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio24817_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24817/radio_playlist_249763_137436_24817";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio24817_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24817_track_files);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24817_track_titles);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24817_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24817_track_types);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); 
    	intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}
	
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.action.SAVE", null, this, Radio24817_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The list is handed over statically before the SAVE command starts, so the manager finds
		// it when the command runs.
		Radio24817_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * The first call creates the adapter and later calls only swap its list. The list then scrolls
	 * back to the saved row, and any pending auto-play is used up.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
        RecyclerView.Adapter listAdapter;
		listAdapter = this.recyclerView.getAdapter();
		if (listAdapter == null) {
			listAdapter = new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_radio24817);
			this.recyclerView.setAdapter(listAdapter);
		} else {
			listAdapter = this.recyclerView.getAdapter();
			if (listAdapter != null) {
				((PlaylistAdapter) listAdapter).setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE); 
		if (prefs != null) {
			int firstIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstIndex);
			}
		}
		if (this.playlist != null) {
			if (this.audioService != null) {
				// Auto-play only starts when the service is stopped, or paused on another list; a
				// playing service, or one paused on this list, is left alone and the request is
				// still dropped.
				if (autoPlayTrack >= 0) {
					boolean handled = false;
	     			boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped()) {
						handled = true;
					} else if (this.audioService.isPaused()) {
						if (!sameList) {
							handled = true;
						}
					}
					if (handled) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					this.refreshPending = false;
				} else if (this.refreshPending) {
					boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
					boolean handled = false;
					if (this.audioService.isStopped()) {
						handled = true;
					} else if (this.audioService.isPaused()) {
						if (!sameList) {
							handled = true;
						}
					}
					if (handled) {
						playTrack(0);
					}
					this.refreshPending = false;
				}
			}
		}
	}
     
     /**
      * One listener serves both buttons; it tells them apart by the which argument.
      */
     private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
     	new AlertDialog.Builder(this)
       		.setMessage(message)
        		.setPositiveButton(android.R.string.yes, listener)
        		.setNegativeButton(android.R.string.no, listener)
      		.setOnCancelListener(cancelListener)
      		.create().show();
     }
	
	/**
	 * playing is forced false unless the service plays this list. Play and pause are shown one at
	 * a time.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
		playing = playing && isPlayingThisPlaylist;
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
     	}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
	   	if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
     	}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved list if it is no older than maxAge milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24817.PlaylistManager.action.LOAD",
        		null, this, Radio24817_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       	loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	 }

     /**
      * The fetch is over: its task and item are dropped, and the dialog starts scrolled to the
      * top. Used by TrackInfoLoadedListener and ShowTrackInfoRunnable.
      */
     static void dismissTrackInfoProgress(Radio24817 radio) {
     	radio.pendingTask = null;
     	radio.pendingItem = null;
     	radio.trackInfoScrollY = 0;
     }

     /**
      * Tags a file lacks come back as null. They are kept as empty texts, whose sections the
      * dialog hides.
      */
     static void updateTrackInfoViews(Radio24817 radio) {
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
      * Puts the title into a track info dialog that is already showing. Its other sections are
      * filled by onPrepareDialog when showDialog follows.
      */
     static void refreshTrackInfoDialog(Radio24817 radio) {
     	if (radio.trackInfoShowing && (radio.trackInfoView != null)) {
     		TextView titleText = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
     		if (titleText != null) {
     			titleText.setText(radio.trackInfoTitle);
     		}
     	}
     }

     /**
      * True only for a non-null uri that differs from lastBadHtml, so a null uri also skips the
      * stream lookup.
      */
     private boolean isNewBadHtml(String uri) {
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals(this.lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Clears the fetch state at once, then does the rest on the UI thread, since fetch callbacks
	 * may arrive from elsewhere. The progress dialog is removed and the info fields filled, and
	 * showDialog(DIALOG_TRACK_INFO) lets onPrepareDialog display them.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
     	this.pendingTask = null;
     	this.pendingItem = null;
     	if (uiHandler != null) {
     		uiHandler.post(new Runnable() {
     			@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// TrackInfo2.empty() is compared by reference; an empty result shows only the
					// item's own title.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						// With a song title the dialog title is the item title, a blank line and
						// the song title; otherwise just the item title.
						String separator = System.getProperty("line.separator");
		 				String displayTitle = null;
		 				String trackTitle = trackInfo.getSongTitle();
		 				if (trackTitle.length() > 0) {
		 					displayTitle = item.title + separator + separator + trackInfo.getSongTitle();
		 				} else {
		 					displayTitle = item.title;
		 				}
		 				trackInfoTitle = displayTitle;
		 				String status = "";
	     				int messageResource;
	    				// A non-zero status selects the online text, zero the offline one.
	    				if (trackInfo.status != 0) {
	    					messageResource = R.string.metadata_status_online;
	    				} else {
							messageResource = R.string.metadata_status_offline;
	    				}
						String online = getString(messageResource);
	    				status += online + separator;
	    				// The status section is built as one line each for online state, current
	    				// and unique listeners, peak listeners and maximum listeners, followed by
	    				// the bitrate without a trailing separator.
	    				String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	    				status += currentListeners + separator;
	    				String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
	    				status += peakListeners + separator;
	    				String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
	    				status += maxListeners + separator;
	     				String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
	     				status += bitrate;
		 				trackInfoShoutcast = status;
	 				} else {
	 					trackInfoTitle = item.title;
		 				trackInfoShoutcast = "";
	 				}
					// Stream info has no artist, album or year, so those sections hide, and the
					// description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
	 				trackInfoShowing = true;
	 	 			showDialog(DIALOG_TRACK_INFO);
	 	 			isNewBadHtml(item.uri);
	 			}
			});
	 	}
	}
}
