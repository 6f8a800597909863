/*
 * Shows a radio playlist and drives its playback through a bound AudioService, keeps per-track
 * download records in step through a bound AudioCacheService, and uses a playlist manager service
 * to load, expand and save the playlist as Radio24796_playlist.json. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters them
 * again, so audioService and cacheService stay null until their connection callbacks run and are
 * checked before most uses. Broadcasts from the audio service drive the title, elapsed time, seek
 * bar and play/pause buttons, but only while the service holds the playlist shown here. Playlist
 * manager broadcasts replace the shown playlist, carry the current repeat and shuffle modes over,
 * and hand it to the service. A per-row context menu offers track info (looked up by background
 * tasks and shown in a dialog), sharing, and setting a track as ringtone, notification or alarm
 * sound after permission checks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio24796 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys for the saved-instance Bundle: onSaveInstanceState writes the track-info dialog texts,
	 * status text and refresh flags under them and onCreate reads them back, so both sides must
	 * keep using the same keys or that state is lost on recreation.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// context menu groups
	private static final int OPT_GROUP_RINGTONE = 1;
	/**
	 * The group id of a context menu entry selects the action in onContextItemSelected, while the
	 * item id carries the playlist position, so every entry must be added with its row position as
	 * item id.
	 */
	private static final int OPT_GROUP_NOTIFICATION = 2;
	private static final int OPT_GROUP_ALARM = 3;
	private static final int OPT_GROUP_SHARE = 4;
	private static final int OPT_GROUP_TRACK_INFO = 6;
	private static final int OPT_GROUP_DOWNLOAD_ASYNC = 11;
	private static final int OPT_GROUP_DOWNLOAD = 12;
	private static final int OPT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int OPT_GROUP_PLAY = 14;
	private static final int OPT_GROUP_STREAM = 15;
	private static final int OPT_GROUP_CANCEL_DOWNLOAD_AND_CONTINUE = 16;
	private static final int OPT_GROUP_STOP_DOWNLOAD_AND_CONTINUE = 17;
	private static final int OPT_GROUP_RESET_DOWNLOAD = 18;
	private static final int OPT_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Texts shown by the track-info dialog (id 2); they are filled by applyTrackInfo or the tag
	 * callbacks, saved in onSaveInstanceState and read back in onPrepareDialog, and
	 * trackInfoScrollY is the dialog's scroll offset to restore.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being looked up while the progress dialog (id 3) shows; non-null means a
	 * lookup is under way, and it is parcelled so onPrepareDialog can start the lookup again after
	 * recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Holds a stream URI, compared by isNewTrackHtml, whose status lookup failed; volatile so a
	 * write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * True when the track resources must be expanded by the playlist manager; the playlist is then
	 * loaded, saved and refreshed through that service instead of being built here from resources.
	 */
	private boolean playlistExpandable;
	private boolean autoStartPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu created
	 * refreshMenuItem; onCreateOptionsMenu starts it then, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needsRefresh;
	private boolean showShareAction = true;
	private View trackInfoView;

	private CacheLoader loadTask;

	private Playlist playlist;
	int defaultIconRes = -1;

	private TextView titleView;
	private TextView elapsedView;
	private SeekBar progressBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioService audioService;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only while both are false, and onStop unbinds when either is set, so
	 * a bind that never connected is still undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * The context menu offers the ringtone, notification and alarm entries only while these flags
	 * are set, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	protected LinearLayoutManager layoutManager;

	/**
	 * Flipped on each blink tick so the elapsed time alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler on the thread that constructs the activity, the main thread, so runnables posted
	 * from task callbacks change dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	private String statusText;
	private int controlsBackgroundColor;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Track index from the AutoPlayTrack extra of a fresh launch, or -1; whichever of
	 * playbackConnection and setupAdapter first finds both the service and the playlist plays it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private static boolean enabledByDefault = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio24796_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Local broadcast manager; the receivers registered through it get only intents sent inside
	 * this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the audio service's broadcasts into the controls: state changes switch the buttons,
	 * blinker and seek bar, position changes update the elapsed time, and text changes or errors
	 * set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about any other playlist are dropped here, so the controls only ever
			// reflect this screen's playlist.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra, so every STATE_CHANGED broadcast must
				// carry a valid state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stopping the blinker leaves the view in whatever visibility the last
						// tick set, so it is made visible again here and in the other states.
						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset to zero.
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setElapsedText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}
						// A stopped service blanks the title so a stale track name or error text
						// does not linger, unless the title already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows so they are drawn against the new playback
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track; a non-empty text arriving while the
				// service is stopped blanks the title instead, except when the title currently
				// reads no_track, in which case the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the shown one, a
	 * failed load falls back to expanding from resources, and an expand error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean attachAudioServiceToPlaylist = false;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// The service follows the new playlist only if it holds none or holds this
					// same playlist; a service busy with another playlist keeps it.
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						attachAudioServiceToPlaylist = true;
					}
				}

				// Every load keeps the current repeat and shuffle modes, so modes stored with
				// the playlist do not survive a load.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// getDefaultPlaylistMode reads the old playlist's shuffle mode here, which works
				// only because playlist is replaced after this line.
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				final Playlist newPlaylist = Radio24796_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist copies the service's current track index and playback
					// state into the new playlist, so the highlighted row matches what is playing.
					syncServicePlaylist(playlist);
					setupAdapter();
					// Saving right after the load writes the carried-over modes and the synced
					// index back to the playlist file.
					savePlaylist();
					if (attachAudioServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						// The same player type value follows each hand-over of a playlist to the
						// service in this screen.
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// Paused playback of this playlist is shown with a blinking elapsed time, the
					// same as after a Paused broadcast.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load rebuilds the playlist from the resource arrays through the
				// manager's expand action.
				loadPlaylistFromResources();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, except nothing is saved here, since the
				// expand intent from loadPlaylistFromResources asks the manager to save after
				// expanding.
				boolean attachAudioServiceToPlaylist = false;
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						attachAudioServiceToPlaylist = true;
					}
				}

				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				final Playlist newPlaylist = Radio24796_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (attachAudioServiceToPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner started by loadPlaylistFromResources stops whether or not a playlist
				// arrived.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name this enum does not
					// define.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Returns the shown playlist's shuffle mode, else the service's, else SEQUENTIAL; with no
	 * playlist and no bound service, as early in onCreate, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// Preference file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
		return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's own preferences; setupAdapter reads listIndex back to scroll the list.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// save first page visible in list
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, as with an empty list, so row 0
			// is stored instead.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			// getPreferences is this activity's own file, separate from the getPrefs file that
			// holds the modes.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the shuffle mode to both the shown playlist and the service's playlist, which may be
	 * different objects, stores it, and toasts text if given; the options menu passes null for no
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, final String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// save to prefs
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * The service gets the repeat mode through its setter while the shown playlist gets the field,
	 * then the mode is stored and optionally toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// save to prefs
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private int iconColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	/** Initialisation of the controlling activity. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores dialog and refresh state from the bundle,
		// then starts a playlist load, waits for one already running, or builds the playlist
		// directly; playback itself waits for the service connection made in onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio24796_activity_title);

		// The radio controls layout is inflated into the stub; if inflation yields no view the
		// stub is hidden.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout rather than taking
			// the stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not yet set, and this activity handles their clicks in
		// onClick.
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
		// A fixed size lets the list skip relayout of the RecyclerView itself when adapter
		// contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final boolean gettingTrackInfo;
		if (savedInstanceState != null) { // restore track info state
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A parcelled pending item means a lookup was running; together with showingTrackInfo
			// it makes the load below pass 0 instead of a day as the maximum file age.
			gettingTrackInfo = pendingItem != null;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The saved title is put back at once so the controls are not blank until the service
			// reports again.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation does not play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;
		// While the manager is already loading or expanding, no new load starts and its broadcast
		// fills the list later; needsRefresh is then recomputed only when there is no saved state.
		final boolean refreshing =
				Radio24796_PlaylistManager.isLoadingOrExpanding(this);
		if (!refreshing) {
			// Playlist.isExpandable decides from the track types and files arrays whether the
			// manager must expand the list.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio24796_track_types, R.array.Radio24796_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// if not already showing the track info dialog, accept a day-old saved playlist
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo
						? DateUtils.DAY_IN_MILLIS
						: 0);
			}
			else { // loading from string resources
				// Non-expandable playlists are built here synchronously from the four resource
				// arrays, with repeat off and the current shuffle mode, using the same id as
				// loadPlaylistFromResources, and shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio24796/radio_playlist_249763_137436_24796";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio24796_track_files, R.array.Radio24796_track_titles,
						R.array.Radio24796_track_descriptions, R.array.Radio24796_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio24796_track_types, R.array.Radio24796_track_files);
				needsRefresh = playlistExpandable;
			}
			// An expand already running starts the spinner, or defers it until the options menu
			// exists.
			if (Radio24796_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Background pass that brings the cache service's per-track records in line with the files on
	 * storage and with the playback state, and redraws the list if any record changed; it
	 * dereferences activity on a worker thread, so activity must be set before execute, and onStop
	 * cancels the running task.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio24796 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changedStatus = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean storageAvailable = CachePolicy.isStorageAvailable();
				final boolean checkQueued = CachePolicy.isDownloadAllowed();
				// Without the audio service only file existence is checked, not playback state.
				if (activity.audioService == null) {
					final int totalTracks = activity.playlist.size();
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						if (activity.cacheService.isTracked(fromUri)) { // exists in cache metadata
							final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A record counts as present only if storage is available, it has a
							// non-empty file name, and that file exists at the cache path.
							final boolean exists = storageAvailable
									&& activity.cacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
							// Example: an available record whose file is gone becomes unavailable;
							// an unavailable DOWNLOADED record becomes available if its file
							// exists, or returns to NONE if not; other unavailable records are
							// left as they are and changedStatus stays false for them.
							if (cacheItem.available) {
								if (exists) {
									continue;
								}
								activity.cacheService.setAvailable(fromUri, false); // not in cache, update state
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (exists) {
									activity.cacheService.setAvailable(fromUri, true); // in cache, update state
								} else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE); // not in cache, update state
								}
							}
							changedStatus = true;
						}
					}
				} else {
					// use audio service for state
					final boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem item = isPlaylistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int totalTracks = activity.playlist.size();
					for (int i = 0; i < totalTracks && !isCancelled(); ++i) {
						final AudioItem loopItem = activity.playlist.getItem(i);
						if (loopItem == null) {
							continue;
						}
						final String fromUri = loopItem.uri;
						final boolean isCurrentTrack = loopItem.isSameAs(item);
						if (activity.cacheService.isTracked(fromUri)) { // exists in cache metadata
							final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.available) {
								final boolean exists = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (!exists) {
									activity.cacheService.setAvailable(fromUri, false); // not in cache, update state
									changedStatus = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean exists = storageAvailable
										&& activity.cacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								if (exists) {
									activity.cacheService.setAvailable(fromUri, true); // in cache, update state
								} else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE); // not in cache, update state
								}
								changedStatus = true;
							}

							final CacheItem.CacheState state = cacheItem.state;
							// With downloads allowed, QUEUED records are handed to the cache
							// service again unless the item is not downloadable or is a live
							// stream; PLAYING or STREAMING records of rows that are no longer
							// current become STOPPED.
							if (checkQueued && state == CacheItem.CacheState.QUEUED) {
								if (loopItem.isDownloadable() && !loopItem.type.isLiveStream()) {
									activity.cacheService.downloadFile(loopItem.uri); // queue download
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isCurrentTrack)) {
								// no longer playing
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changedStatus = true;
							}
						}
						// The current track's record then takes the live service state, STREAMING
						// or PLAYING while playing and PAUSED while paused; a stopped service
						// leaves it unchanged.
						if (isPlaylistPlaying && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changedStatus = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changedStatus = true;
							}
						}
					}
				}
			}
			return new Boolean(changedStatus);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changedStatus = (Boolean) result;
			// Cancelled tasks and passes that changed nothing skip the redraw.
			if (!isCancelled() && changedStatus.booleanValue()
					&& activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private CacheSyncTask cacheTask;

	/**
	 * statusText mirrors the title so onSaveInstanceState can keep it; the view is looked up
	 * lazily because onStop and playTrack drop titleView.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * On connect the cache service is pointed at audio_cache.dat and then merges the records of
	 * Radio24796_cache.dat into it.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.changeCache("audio_cache.dat");
			cacheService.loadAndMerge("Radio24796_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loadTask = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Exactly one of play and pause is visible: pause only when started is true and the service
	 * holds this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean started) {
		final boolean playingCurrentPlaylist = started && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the controls in line with the service after binding, on start or after a playlist
	 * change; nothing happens unless the service holds this playlist.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when titleView has been dropped, as by
				// onStop or playTrack; otherwise the broadcast-driven title stays.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int progress = audioService.getPosition();
				// getPosition returns -1 when no position is known, which is shown as 0:00.
				setElapsedText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
				if (audioService.isPlaying()) {
					if (elapsedView != null) {
						// Removing before posting keeps at most one progress updater queued on the
						// view.
						elapsedView.removeCallbacks(progressUpdater);
						elapsedView.postDelayed(progressUpdater, 1000);
					}
				}
			} else { // stopped
				setElapsedText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Controls the blink timer. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the elapsed time's visibility, so it blinks at the timer's rate
			// while paused.
			if (elapsedView != null) {
				elapsedView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/** Updates the current position in the track so that we can see how far through the track we have come. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once a second while the service plays: each run shows the position and posts
			// itself again, and the chain ends on the first run that finds the service not
			// playing.
			if (audioService != null) {
				if (progressBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						progressBar.setProgress(progress);
						setElapsedText(TimeFormatter.format(progress));
					}
					else {
						// ProgressBar.setProgress clamps -1 to the bar's lower bound, so an
						// unknown position shows as an empty bar.
						progressBar.setProgress(progress);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repost after 1 second.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setElapsedText(TimeFormatter.format(progress));
					}
					else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						elapsedView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setElapsedText(String text) {
		if (elapsedView == null) {
			elapsedView = (TextView) findViewById(R.id.time_current);
		}
		if (elapsedView != null) {
			elapsedView.setText(text);
		}
	}

	/**
	 * Once bound, the controls are refreshed and the two playlists reconciled: a service with no
	 * or an empty playlist gets this screen's playlist, and a service already holding the same
	 * playlist lends its instance to the list.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist); // set the service's playlist
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) { // it is still the service playlist
					// Sharing the service's instance keeps the list's current index and playback
					// state in step with playback.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// A pending auto-play index takes precedence over autoStartPending, and both are
				// cleared after one use so the rebind in a later onStart does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * pendingRequestCode holds the sound kind (RINGTONE, NOTIFICATION or ALARM) and
	 * pendingRingtoneType the playlist position awaiting a permission answer; both return to -1
	 * once the request is answered or dismissed.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Asks the playlist manager to load Radio24796_playlist.json, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.LOAD",
				null, this, Radio24796_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24796_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands plist to the service after copying over the service's playback state and, when both
	 * describe the same list, its current track; a service holding a different list is left
	 * untouched and keeps it.
	 */
	private void syncServicePlaylist(Playlist plist) {
		if (audioService != null && plist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// Per the branch comment this is the same instance, so no index needs copying.
				if (servicePlaylist.matches(playlist)) {
					// same playlist instance
				} else if (!servicePlaylist.isSameAs(plist)) {
					// different playlist
					return; // do not change service
				} else { // it is still the service playlist
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it still points at the item the
					// service is playing; otherwise the item is searched in plist, first by item
					// and then by URI. Example: a stale index leads to indexOf, a miss there to
					// indexOfUri, and -1 from both leaves plist's index unchanged.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
							audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceTrackIndex = plist.indexOf(item);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = plist.indexOfUri(item.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					if (plist.isValidIndex(serviceTrackIndex)) {
						plist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The playback state is copied in every case but the different-list one, which
				// returned above.
				plist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(plist); // set the service's playlist
			audioService.playerType = 3;
		}
	}

	/** Called when the activity is starting. */
	@Override
	protected void onStart() {
		// Binds the playback and cache services and registers the three local receivers, each
		// guarded so repeated starts do not duplicate them; onStop undoes each step.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a bind that fails is tried again on the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// This has effect only when the service is already bound; on a first start
		// playbackConnection refreshes when it connects.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are stored each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// persist changes when we stop
		if (playlistExpandable
				&& !Radio24796_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			// cancel(true) also interrupts the worker thread if the pass is running.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding when only serviceStarting is set covers a bind whose connection never arrived.
		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The dropped view references are looked up again by setTrackTitle and the receiver after
		// a restart.
		titleView = null;
		if (elapsedView != null) {
			// Queued progress updates are removed so none runs while the screen is stopped.
			elapsedView.removeCallbacks(progressUpdater);
		}
		if (blinker != null && elapsedView != null) {
			blinker.stop();
			elapsedView.setVisibility(View.VISIBLE);
		}
		progressBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, an EXPANDED status rebuilds it from resources, a
		// SAVED status reloads the file with a day as maximum age, and any other status leaves it
		// alone.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio24796_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is read from its scroll view only while it is showing;
		// otherwise no offset is saved and onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when a button is clicked. */
	@Override
	public void onClick(View v) {
		// Play, pause and stop send the matching action to the audio service class; prev and next
		// go through the service only while it holds this playlist, otherwise they just move the
		// shown playlist's current index and redraw the list.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this screen's playlist to the service, taking it over from
					// any other playlist, and starts at the shown current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist); // set the service's playlist
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// do not set the service's playlist
					if (playlist != null) {
						playlist.previous();
						// update the ui
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					// do not set the service's playlist
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						// update the ui
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any other value, including null, becomes
				// SEQUENTIAL.
				if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				switch (repeatMode) {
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
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the position in the playlist, then, if the adapter has an item there and the service
	 * exists, hands over the playlist and starts playback at that index.
	 */
	private void playTrack(int positionToPlay) {
		if (playlist != null) {
			playlist.setCurrentIndex(positionToPlay);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currentItem = adapter != null
				? adapter.getItem(positionToPlay)
				: null;
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist); // set the service's playlist
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", positionToPlay);
				startService(intent);
				// Dropping titleView makes refreshPlaybackUi take the new title from the service.
				titleView = null;
				// If the service is not bound yet, it is bound with the play intent and
				// refreshPlaybackUi runs from playbackConnection instead.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries use the row position as item id, which onContextItemSelected reads back; invalid
		// positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(OPT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry also needs telephony; isPhone treats a missing TelephonyManager
			// as a phone.
			if (isPhone()) {
				menu.add(OPT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(OPT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(OPT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(OPT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		// The refresh item exists only for expandable playlists, and a spin asked for before the
		// menu existed starts now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false); // don't inflate menu.xml
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Expands the refresh item's action view, or, while the menu does not exist yet, records the
	 * request in refreshSpinning for onCreateOptionsMenu.
	 */
	private void updateRefreshMenuItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// start the spinner once the menu item exists
			refreshSpinning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false; // spinner removed; don't restore on orientation change
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is stored before the playlist is rebuilt from resources
				// through the manager.
				savePlaybackState();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				// Share text prefers the service's now-playing title plus a web URI, then a
				// description of the shown playlist's current track, and falls back to the station
				// name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to,
								trackTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					final int indexToShare = playlist.getCurrentIndex();
					if (indexToShare != -1) {
						final AudioItem selectedItem = playlist.getCurrentItem();
						text = describeItem(selectedItem);
					}
				}
				if (text.length() == 0) {
					final String iconLabel = StationNames.getName(this, defaultIconRes);
					text = getString(R.string.listening_to, iconLabel);
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode shuffleMode =
						Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group the action; -1 as id goes to the
		// superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupID = item.getGroupId();
		switch (groupID) {
			case OPT_GROUP_TRACK_INFO:
			{
				if (playlist != null) {
					final AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null) {
						contextItem.type.isLiveStream();
						pendingItem = contextItem;
						// Opens the progress dialog, whose onPrepareDialog starts the lookup for
						// pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case OPT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Ringtone, notification and alarm first need the system write-settings grant,
					// which canWriteSettings reports as given below API level M, and then storage
					// permission in setRingtoneAfterPermission.
					if (canWriteSettings()) {
						setRingtoneAfterPermission(RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;
			case OPT_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION, position);
					}
				}
				break;
			case OPT_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission(ALARM, position);
					} else {
						requestWriteSettingsPermission(ALARM, position);
					}
				}
				break;
			case OPT_GROUP_SHARE:
			{
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String text = describeItem(selectedItem);
							if (text.length() == 0) {
								final String iconLabel = StationNames.getName(this, defaultIconRes);
								text = getString(R.string.listening_to, iconLabel);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case OPT_GROUP_PLAY:
			case OPT_GROUP_STREAM:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case OPT_GROUP_DOWNLOAD_ASYNC:
			{
				// Downloads the track and plays it when done: a PendingIntent for the audio
				// service's PLAY action with index, playlist id, title and a playlist load intent
				// goes to the cache service, directly when bound or through a DOWNLOAD intent
				// otherwise.
				if (playlist == null) {
					return true; // playlist is in an invalid state
				}
				final AudioItem contextItem = playlist.getItem(position);
				if (contextItem == null || !contextItem.isDownloadable() || contextItem.type.isLiveStream()) {
					return true; // no or unable to get item
				}
				// PendingIntents that differ only in extras count as equal, so each one here needs
				// its own request code to avoid reusing another's intent.
				final int requestCode = IdGenerator.next();
				final String itemTitle = contextItem.title;

				// create the task that plays the track once it is downloaded
				final Intent serviceTask = new Intent(
						"com.mivorio.dev137436.app249763.audio.action.PLAY",
						null, this, AudioService.class);
				serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
				serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
				if (playlist != null) {
					serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
				}
				serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
						Radio24796_PlaylistManager.getPrefsName());
				if (itemTitle != null && !itemTitle.isEmpty()) {
					serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", itemTitle);
				}
				final Intent continuation = Radio24796_PlaylistManager.createLoadIntent(
						this, "Radio24796_playlist.json");
				serviceTask.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), continuation, 0));
				PendingIntent audioServicePendingIntent = PendingIntent.getService(this,
						requestCode, serviceTask, 0);
				if (audioServicePendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					return true;
				}
				if (cacheService != null) {
					cacheService.download(contextItem.uri, false, true, audioServicePendingIntent);
				} else {
					final Intent downloadIntent = new Intent(
							"com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI",
							contextItem.uri);
					downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY",
							true);
					downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT",
							audioServicePendingIntent);
					startService(downloadIntent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case OPT_GROUP_DOWNLOAD:
			{
				if (playlist == null) {
					return true; // playlist is in an invalid state
				}
				final AudioItem contextItem = playlist.getItem(position);
				if (contextItem == null || !contextItem.isDownloadable()
						|| contextItem.type.isLiveStream()) {
					return true; // no or unable to get item
				}
				// Without a bound cache service the download is started through an intent with
				// AUTOPLAY false.
				if (cacheService == null) {
					final Intent downloadIntent = new Intent(
							"com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI",
							contextItem.uri);
					downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY",
							false);
					startService(downloadIntent);
				} else {
					cacheService.downloadFile(contextItem.uri);
				}
				break;
			}
			case OPT_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist == null || cacheService == null) {
					return true; // invalid state
				}
				final AudioItem contextItem = playlist.getItem(position);
				if (contextItem == null) {
					return true; // the track doesn't exist
				}
				cacheService.cancelDownload(contextItem.uri);
				break;
			}
			case OPT_GROUP_DELETE_DOWNLOAD:
			{
				if (playlist == null) {
					return true; // invalid state
				}
				final AudioItem contextItem = playlist.getItem(position);
				if (contextItem == null) {
					return true; // trying to delete a track that doesn't exist
				}
				if (cacheService == null) {
					final Intent deleteIntent = new Intent(
							"com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI",
							contextItem.uri);
					startService(deleteIntent);
				} else {
					cacheService.deleteCache(contextItem.uri);
				}
				break;
			}
			case OPT_GROUP_RESET_DOWNLOAD:
			{
				// setProgress2 is called with 0 for the row; if the row is the service's current
				// track the playback position is reset as well, and the list redraws only if one
				// of these ran.
				if (audioService == null || playlist == null) {
					return true; // invalid state
				}
				boolean refreshAdapter = false;
				final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.resetPosition();

					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
					}
					refreshAdapter = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					refreshAdapter = true;
				}
				if (refreshAdapter) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case OPT_GROUP_CANCEL_DOWNLOAD_AND_CONTINUE:
			{
				// For the service's current track this sends pause, and the next group sends stop;
				// other rows do nothing.
				final boolean isPlaying = audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case OPT_GROUP_STOP_DOWNLOAD_AND_CONTINUE:
			{
				final boolean isPlaying = audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (isPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, which is set before
	 * the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.SAVE",
				null, this, Radio24796_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24796_playlist.json");
		Radio24796_PlaylistManager.setCurrentPlaylist(
				playlist);
		startService(intent);
	}

	/**
	 * True when the service holds a playlist that isSameAs the shown one, whatever its play state,
	 * so a paused or stopped service also counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Sound kinds, also used as permission request codes and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			// On grant, pendingRingtoneType holds the playlist position saved by
			// setRingtoneAfterPermission; a denial only clears the pending state below.
			case RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1; // permission requests done
		pendingRingtoneType = -1;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE: without it a rationale dialog or a direct request follows and
	 * the result arrives in onRequestPermissionsResult; with it the sound is set at once and the
	 * pending state cleared.
	 */
	private void setRingtoneAfterPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// explain why the permission is needed before asking for it
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is read when the user clicks, after
										// being set at the start of this method.
										ActivityCompat.requestPermissions(Radio24796.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										// the result arrives in onRequestPermissionsResult()
										break;
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1; // permission request ignored
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1; // permission request ignored
								pendingRingtoneType = -1;
							}
						});
			} else {
				// directly ask for the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1; // permission already acquired
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists only from API level M; earlier releases grant the write at
	 * install time.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * PHONE_TYPE_NONE marks a device without telephony, which cannot use a ringtone.
	 */
	private boolean isPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		final int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses for the settings screen; if
		// the grant is now present, the pending request continues with the storage check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingRingtoneType != -1) {
					setRingtoneAfterPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1; // request ignored
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the system write-settings screen for this package after a confirmation dialog; the
	 * outcome comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
								startActivityForResult(intent, 50);
								break;
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1; // request ignored
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1; // request ignored
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onOkListener,
			DialogInterface.OnCancelListener onCancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message).setPositiveButton(android.R.string.yes, onOkListener).setNegativeButton(android.R.string.no, onOkListener).setOnCancelListener(onCancelListener)
		).create().show();
	}

	/**
	 * Checks mounted external storage, a valid position, a track that is not a live stream and,
	 * for ringtones, telephony, then lets SetRingtoneService set the item with the playlist folder
	 * and type; each failed check shows a toast instead.
	 */
	private void setRingtone(int position, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String toastMessage =
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// start the service
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
					startService(serviceIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			final String noExternalStorage =
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
	 * here.
	 */
	private String getRingtoneTypeName(int type) {
		int resid;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Dialog 2 shows track info from a view kept in trackInfoView for onPrepareDialog; dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the lookup. As managed dialogs they are
	 * created once and prepared on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info dialog
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissal clears showingTrackInfo so a later save does not
								// restore the dialog's state.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				).create();
				break;
			case 3: // track info progress dialog
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							// removeDialog discards the dialog so the next showDialog(3) creates a
							// fresh one.
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Refills every section from the trackInfo fields each time the dialog shows, so restored
		// values appear after recreation.
		if (id == 2) { // track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						trackInfoShoutcast);
				if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					// restore the scroll position of the dialog
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The offset is applied in a posted runnable, after layout, because
						// scrolling before the content is measured has no effect.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) { // track info progress dialog
			// Picks the lookup: live streams query their status unless that URI failed before,
			// assets read tags from the packaged file, and other items are read over HTTP.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URI recorded in lastBadHtml is not queried again; the dialog opens
					// with empty info.
					if (isNewTrackHtml(item.uri)) {
						pendingItem = item;
						// The status goes to showTrackInfo; a page that is no status page is
						// remembered in lastBadHtml (Radio24796DownloadListener).
						final StreamInfoTask task = new StreamInfoTask(new Radio24796DownloadListener(this, item));
						infoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				// The file's tags (artist, album, year) fill the dialog (Radio24796TrackInfoListener).
				final TrackInfoListener callback = new Radio24796TrackInfoListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						final String path = folder != null && !"".equals(folder)
								? folder + "/" + fileName
								: fileName;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// The asset could not be opened, so the lookup state is cleared and the
						// dialog is posted with empty info.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new AssetErrorRunnable(this, item));
						}
						return;
					}
				}
				final HttpInfoTask task = new HttpInfoTask(callback);
				infoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no pending item, for example after a restore without a lookup, the progress
			// dialog is removed on the next loop turn, with unable_to_get_track_info (Radio24796ErrorRunnable).
			if (handler != null) {
				handler.post(new Radio24796ErrorRunnable(this));
			}
		}
	}

	/** Shows a heading, divider and text of the track info dialog if the value is not empty, hides them otherwise. */
	private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
		final View heading = trackInfoView.findViewById(headingId);
		final View line = trackInfoView.findViewById(lineId);
		final TextView text = (TextView) trackInfoView.findViewById(textId);
		final boolean hasValue = value != null && value.length() > 0;
		final int visibility = hasValue ? View.VISIBLE : View.GONE;
		if (heading != null) {
			heading.setVisibility(visibility);
		}
		if (line != null) {
			line.setVisibility(visibility);
		}
		if (text != null) {
			if (hasValue) {
				text.setText(value);
			}
			text.setVisibility(visibility);
		}
		// True only when the section was shown with text; onPrepareDialog restores the scroll
		// offset only in that case.
		return hasValue && text != null;
	}

	/**
	 * Example with all three parts: title "Song", album "A", artist "X" and year "1999" give "Song
	 * (A, X, 1999)" before wrapping.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)".
				// A web URL is appended after a space. An empty title falls back to the URI, and
				// a non-empty result is wrapped in listening_to.
				if (hasAlbum || hasArtist || hasYear) {
					// "title (album, artist, year)" with only the known parts
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				text = item.isUrl()
						? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		// An empty result stays empty so callers can fall back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog switch runs after onPrepareDialog
	 * returns.
	 */
	static final class AssetErrorRunnable implements Runnable {

		private final Radio24796 activity;
		private final AudioItem item;

		AssetErrorRunnable(Radio24796 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Clears the lookup state at once and posts the dialog swap to the handler, so it can be
	 * called from a task callback; the posted run replaces the progress dialog with the info
	 * dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, trackInfo);
					trackInfoScrollY = 0; // on show - scroll to top
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With stream info, the title gets the current song after a blank line and the status lines
	 * fill the shoutcast section; example: item "Radio X" and song "Tune" give "Radio X", two line
	 * separators, then "Tune". Artist, album and year are emptied, so their sections hide.
	 */
	private void applyTrackInfo(
			AudioItem item, final TrackInfo2 trackInfo) {
		final String description;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online; the listener counts and bitrate follow, one per
			// line.
			description = getString(trackInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners) +
					separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stream-info listener that passes a result to showTrackInfo, and empty info on error so the
	 * dialog still opens.
	 */
	static final class TrackInfoCallback implements StreamInfoTask.DownloadListener2 {

		Radio24796 activity;
		AudioItem item;

		TrackInfoCallback(Radio24796 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			activity.showTrackInfo(item, trackInfo);
		}

		public void onStart() {
		}

		@Override
		public void onError(final String url, final int code) {
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Empties the track-info texts and the scroll offset before a new result fills them. Used by
	 * the tag and fallback callbacks (Radio24796TrackInfoListener, Radio24796ShowInfoRunnable).
	 */
	static void clearTrackInfo(Radio24796 radio) {
		radio.trackInfoTitle = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = "";
		radio.trackInfoScrollY = 0;
	}

	/**
	 * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
	 * hides.
	 */
	static void refreshTrackInfoFields(Radio24796 radio) {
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
	 * Puts the title into a track-info dialog that is already showing. The dialog's other sections
	 * are filled by onPrepareDialog when showDialog follows.
	 */
	static void updateTrackInfoViews(Radio24796 radio) {
		if (radio.showingTrackInfo && radio.trackInfoView != null) {
			final TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(radio.trackInfoTitle);
			}
		}
	}

	/**
	 * False for null and for the URI stored in lastBadHtml, so a stream whose status lookup failed
	 * is not queried again.
	 */
	boolean isNewTrackHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Gives the manager a playlist built with this screen's id and modes, then asks it to expand
	 * the four resource arrays into it and save the result; the answer is a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void loadPlaylistFromResources() {
		final Intent intent = new Intent(
				"com.mivorio.dev137436.app249763.Radio24796.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio24796_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24796/radio_playlist_249763_137436_24796";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio24796_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio24796_track_files);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio24796_track_titles);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio24796_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio24796_track_types);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME",
				"Radio24796_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		updateRefreshMenuItem();
	}

	/**
	 * Creates the list adapter once and afterwards only swaps its playlist, then scrolls to the
	 * stored listIndex, 0 if none.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio24796));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped or paused on another playlist, so it
			// never interrupts playing audio or this playlist's own paused playback; the index is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				// automatically play the track given by index
				final boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !servicePlaylistMatches)) {
					// only play if service is stopped, or paused on another playlist
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoStartPending) {
				final boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& !servicePlaylistMatches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * -1 takes the icon color from the toolbar theme's primary color, and with no theme the
	 * previous icon color stays; the icon color then tints play, pause and stop and colors the
	 * title and time texts.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, themeRes));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		textColor = iconColor;
		final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			textColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, themeRes), iconColor);
		}
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(iconColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

}
