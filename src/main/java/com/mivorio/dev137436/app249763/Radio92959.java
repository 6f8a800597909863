/*
 * Runs a playlist player screen. It builds its playlist straight from resource arrays or gets it
 * through Radio92959_PlaylistManager, binds to AudioService and AudioCacheService, and mirrors
 * their state in the controls and the list. Manager results arrive as local broadcasts in
 * PlaylistManagerReceiver, which replaces the playlist field and passes it to the service through
 * syncPlaylist. Playback commands go out as intents started on the service class, and
 * AudioServiceReceiver turns the service's broadcasts into title, time, seek bar and play/pause
 * changes. Bindings and receivers are set up in onStart and torn down in onStop, so most paths
 * check the service fields for null. The context menu also drives ringtone setting with permission
 * round trips, cache downloads and a track-info dialog whose state survives recreation through the
 * saved bundle.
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

public class Radio92959 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Passed to StationNames.getName to build the fallback share text; nothing in this class
	 * changes it from -1.
	 */
	int stationId = -1;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from the
	 * resource arrays. It decides whether onStop saves the playlist and onRestart reloads it, and
	 * it is kept across recreation in the saved bundle.
	 */
	private boolean playlistExpandable;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The list shown in the RecyclerView. The manager broadcasts replace it wholesale, and it can
	 * become the very object the service holds once onServiceConnected finds the two equivalent.
	 */
	private Playlist playlist;
	/**
	 * Together with trackIndex, holds a sound request waiting on a permission: 1 ringtone, 2
	 * notification, 3 alarm. A value of -1 means nothing is pending, and both fields are reset
	 * together after each outcome.
	 */
	private int requestCode = -1;
	private int trackIndex = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick presses change the text of the same toast instead of
	 * creating new ones.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheLoader cacheLoader;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheSyncTask cacheSync;
	/**
	 * Semi-opaque white until applyToolbarTheme derives the colours from the toolbar theme.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set only when the connection callback runs. bindRequested marks a
	 * bindService call already made, so onStart does not bind twice and onStop still unbinds if
	 * the callback never came.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context menu entries and their handlers. Nothing in this class changes
	 * them, so the ringtone, notification and alarm entries stay off and share stays on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Refresh menu item, held only when needRefresh is true. While it is null,
	 * startRefreshIndicator only records the request in progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the refresh indicator should spin but the menu is not built yet;
	 * onCreateOptionsMenu starts the indicator then. It is saved in the bundle so the request
	 * survives rotation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true for a manager-backed playlist.
	 */
	private boolean needRefresh;
	/**
	 * Last title given to setTrackTitle. It is kept so the title can be restored after recreation
	 * and compared with the no_track text when the player stops.
	 */
	private String statusText;
	/**
	 * Cached title view. playTrack and onStop set it to null, so the next refreshPlaybackUi looks
	 * it up again and rewrites the title from the service.
	 */
	private TextView titleText;
	private SeekBar seekBar;
	private TextView timeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Phase of the pause blink. Each timer tick shows the time when this is true and hides it
	 * otherwise, then flips the value.
	 */
	private boolean blinkOn = false;
	// Toggles the elapsed time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeText != null) {
				if (blinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Nothing in this class changes this from true, so the share action is always pinned as an
	 * action-bar icon.
	 */
	private boolean showShare = true;
	private boolean playFirstPending;
	private boolean retaining;
	/**
	 * The receivers are registered in onStart only when null, and set back to null after
	 * unregistering in onStop, so each is registered at most once per start.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * True while the track-info dialog (id 2) is up. Its OK and cancel listeners clear it, and it
	 * is saved in the bundle.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * These hold the texts of the track-info dialog and its scroll offset. Empty or null sections
	 * are hidden, and all of them are saved and restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. A non-null value in
	 * a saved bundle means a fetch was in flight.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream address whose reply was not a status page; isNewHtml skips a new fetch for it. The
	 * field is volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Bound to the looper of the thread that creates the activity, which is the main thread. It is
	 * used to post dialog changes.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is played once the service
	 * is bound or the list is refreshed, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92959_activity_title);

		// The control layout is put into the stub at run time. With NO_ID, the inflated view keeps
		// the id from its own layout instead of taking one from the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already set; updatePlayPause repeats the same lazy
		// lookup.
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
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showing = false;
		// A non-null bundle means recreation, so dialog texts, the status title and the menu flags
		// are restored. showing also becomes true when a fetch was in flight, which sets the load
		// below to age zero.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showing = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showing = true;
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
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a recreated activity does not auto-play a
		// second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// While the manager is already loading, no new load starts, because its broadcast will
		// deliver the playlist. Otherwise the resource arrays decide between a manager-backed
		// playlist and a fixed one.
		if (!Radio92959_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio92959_track_types, R.array.Radio92959_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload the playlist if it is older than a day, or always while track info is shown
				long timeToSave = 60 * 60 * 24 * 1000;
				if (showingTrackInfo || showing) timeToSave = 0;
				loadPlaylist(timeToSave);
			} else {
				// Fixed playlist: it is built from the four resource arrays with repeat off and
				// the current shuffle mode, then shown at once, since no manager broadcast will
				// follow.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as the one loadExpandedPlaylist gives its builder.
				builder.id = "Radio92959/radio_playlist_249763_137436_92959";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio92959_track_files, R.array.Radio92959_track_titles, R.array.Radio92959_track_descriptions, R.array.Radio92959_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// At this point playlist and audioService are both still null, so getShuffleMode
				// yields SEQUENTIAL.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running. On a fresh start the flags are worked out again from the
			// arrays; after recreation the restored values stand.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Radio92959_track_types, R.array.Radio92959_track_files);
				playlistExpandable = needRefresh;
			}
			// If expansion is under way the indicator should spin. With no menu yet, this only
			// sets progressPending.
			if (Radio92959_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the colour from the theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92959_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * With -1, the primary colour becomes the icon colour for the toolbar theme's primary colour;
	 * any other value is used as given. If the theme attribute does not resolve, primary keeps its
	 * previous value. The accent starts equal to primary and is refined from the theme when it
	 * resolves. Only the primary colour is applied, to the play, pause and stop icons and the
	 * title and time texts.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		accentColor = primaryColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, themeResId), primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(primaryColor);
		}
		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service gets this playlist before the intent, so TRACK_INDEX refers to it.
				// Without a playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null
						? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isCurrentPlaying also guarantees that audioService is non-null in this branch.
			if (isCurrentPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the next press turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The switch is on the current repeat mode, which moves on to the next one.
			switch (getRepeatMode()) {
				case OFF:
					setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Priority: the local playlist, then the service, then SEQUENTIAL as the fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Unlike shuffle, repeat falls back to OFF when the playlist or its mode is null, and the
	 * service is not asked.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null && playlist.repeatMode != null) {
			return playlist.repeatMode;
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and persists its name under PLAYLIST_MODE. It shows a toast only for a non-empty
	 * message, so menu choices, which pass null, stay silent.
	 */
	private void setShuffle(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// This local shadows the field, so from here on playlist means the service's copy.
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Works like setShuffle, but the service is told through setRepeatMode instead of by editing
	 * its playlist. The mode is saved under REPEAT_MODE.
	 */
	private void setRepeat(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Creates the toast lazily with empty text and then reuses that single Toast, changing its
	 * text before each show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor. Then, if the adapter has an item at that position and the service is
	 * bound, it hands the playlist to the service and starts playback at that index. Clearing
	 * titleText makes the next refreshPlaybackUi rewrite the title. When the connection is not
	 * marked bound, the same intent also binds, and the connection callback refreshes the
	 * controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
			startService(intent);
			titleText = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Runs on bind. It stores the service, refreshes the controls and resumes the blink if the
	 * service is paused on this playlist, then reconciles the playlists. An empty or missing
	 * service playlist is replaced by ours. An equivalent one (isSameAs) is adopted, so both sides
	 * share one object and the adapter shows the service's current index. A different non-empty
	 * playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The null checks below allow audioService to be null after this line.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isCurrentPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				// autoPlayTrack takes precedence over playFirstPending. Both are cleared, so the
				// track starts only once. Because audioService is set by now, playTrack can send
				// the intent.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On bind, the cache service first switches to audio_cache.dat and then merges in
			// Radio92959_cache.dat, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio92959_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Ticks once a second while the service reports playing. Each tick writes the position to the
	 * seek bar, if one is known, and to the time text, then reposts itself on whichever view it
	 * used. It stops reposting once playback stops, and refreshPlaybackUi restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 shows as 0:00. ProgressBar clamps progress into its
						// range, so -1 on the seek bar shows as 0.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager service to load Radio92959_playlist.json with the given maximum age in
	 * milliseconds. The result arrives as one of the manager broadcasts handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long howLongAgoMillisecs) {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.action.LOAD",
				null, this, Radio92959_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92959_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", howLongAgoMillisecs);
		startService(intent);
	}

	/**
	 * Looks up the time view lazily; with no such view in the layout, the call does nothing.
	 */
	private void setTimeText(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

	/**
	 * True when the bound service holds a playlist equivalent to ours by isSameAs. It does not
	 * check whether audio is actually playing; updatePlayPause combines it with isPlaying.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Does nothing unless the service plays this playlist. With a track loaded, it writes the
	 * title only when titleText is null, shows the position, and while playing restarts the
	 * once-a-second tick after removing earlier posts on the time view. Without a track it shows
	 * 0:00. The buttons are updated in both cases.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isCurrentPlaying()) {
			if (audioService.hasTrack()) {
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeText != null) {
						timeText.removeCallbacks(progressRunnable);
						timeText.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * Pause is shown and play hidden only when playing is true and this playlist is the service's;
	 * in every other case play is shown. The stop button is never touched here.
	 */
	private void updatePlayPause(boolean playing) {
		boolean isCurrentPlaying = playing && isCurrentPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the title in statusText even when no view is found, so it still reaches the saved
	 * bundle.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * False without the cache service or with a null or empty name; otherwise it checks that the
	 * file at the cache service's path for that name exists. CacheSyncTask calls it from its
	 * background thread, so this file check runs off the main thread there.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place. If the
	 * service has no playlist, or holds one equal to ours, the new list is simply set. If it holds
	 * an unequal list that is not equivalent by isSameAs, nothing changes. For an equivalent copy,
	 * the service's index is kept if it still points at the current item; otherwise the current
	 * item is looked up by item, then by URI. The service's playback state is copied onto the new
	 * list.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// Example: the service's copy is at index 4, but its current item now sits at
					// index 2 of the new list. indexOf returns 2, and the new list's cursor moves
					// there. A result of -1 fails isValidIndex, so the cursor is left unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * LOADED and EXPANDED both replace the local playlist while keeping the current repeat and
	 * shuffle modes, sync it into the service and redraw the list. LOADED also saves the playlist
	 * and refreshes the controls, and EXPANDED stops the refresh indicator. NOT_LOADED falls back
	 * to expanding from the resource arrays. ERROR acts only on ERROR_EXPANDING, by stopping the
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap. The service receives the new list only if it has
				// none or holds one equivalent to the old local list, so playback of another
				// playlist is not replaced.
				boolean playlistChanged = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))) {
					playlistChanged = true;
				}
				// Read before the field is replaced, because both getters read the current
				// playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio92959_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistChanged) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaying()) {
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
			} else if ("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = false;
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist))) {
					playlistChanged = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio92959_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					if (playlistChanged) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				}
				stopRefreshIndicator();
			} else if ("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not
					// one of its constant names.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();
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
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED maps each
	 * playback state onto the seek bar, time, buttons, title and blink timer, then redraws the
	 * list. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title,
	 * and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaying()) {
				return;
			}
			if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
				// valueOf throws if STATE is missing (NullPointerException) or is not a state name
				// (IllegalArgumentException).
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPause(false);
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						// When playback stops, a real title is blanked, but a null title or the
						// no_track text is left as it is.
						if (statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						// States other than Paused stop the blink and force the time visible,
						// because the timer may have stopped while the text was hidden.
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPause(true);
						if (blinkTimer != null && timeText != null) {
							blinkTimer.stop();
							timeText.setVisibility(View.VISIBLE);
						}
						break;
					// Pause starts the blink, so the elapsed time flashes until another state
					// arrives.
					case Paused:
						updatePlayPause(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(seekPosition));
			} else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a new text blanks the title
				// instead when the current title is a real one, matching the Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Puts the current playlist in the manager's static holder before starting the SAVE intent for
	 * Radio92959_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.action.SAVE",
				null, this, Radio92959_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92959_playlist.json");
		Radio92959_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist built only from this screen's id, modes and owner. It then
	 * asks the manager to expand the four resource arrays and save the result, and shows the
	 * refresh indicator until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio92959_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio92959/radio_playlist_249763_137436_92959";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio92959_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92959_track_files);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92959_track_titles);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92959_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92959_track_types);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92959_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on storage for
	 * every playlist item. It returns Boolean true when any record changed, so onPostExecute
	 * redraws the list. activity must be set before execute, since doInBackground reads it without
	 * a check, and cancelling stops the loop between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio92959 activity;

		@Override
		final protected Object doInBackground(Object[] args) {
			boolean changed;
			boolean available;
			if (activity.playlist == null || activity.audioCacheService == null) {
				changed = false;
			} else {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean autoDownload = CachePolicy.isDownloadAllowed();
				// With the service bound, the pass also starts queued downloads and marks playback
				// states; without it, only availability is checked.
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When the service plays another playlist, isCurrent is false, which already
					// stops the current-row marking below.
					AudioItem currentItem = isCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					int i = 0;
					boolean waiting = false;
					while (i < size && !isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean current = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record marked available whose file is gone, or whose storage
								// is not available, is marked unavailable. A DOWNLOADED record is
								// marked available if its file exists and is otherwise reset to
								// NONE; either way it counts as a change.
								if (cacheItem.available) {
									if (storageAvailable) {
										available = activity.isCachedFileAvailable(cacheItem.fileName);
									} else {
										available = false;
									}
									if (!available) {
										activity.audioCacheService.setAvailable(url, false);
										waiting = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable) {
										available = activity.isCachedFileAvailable(cacheItem.fileName);
									} else {
										available = false;
									}
									if (available) {
										activity.audioCacheService.setAvailable(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									waiting = true;
								}
								// QUEUED items are downloaded only when policy allows, and never
								// for live streams or non-downloadable items. A PLAYING or
								// STREAMING mark on a row the service is not playing becomes
								// STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state ==
										CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									if (!isCurrent || !current) {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.STOPPED);
										waiting = true;
									}
								}
							}
							// The row the service is playing gets STREAMING or PLAYING, or PAUSED
							// when paused. It is set on every pass, so it counts as a change every
							// time.
							if (isCurrent && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									waiting = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									waiting = true;
								}
							}
						}
						i++;
					}
					changed = waiting;
				} else {
					changed = false;
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.available) {
									available = storageAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (!available) {
										activity.audioCacheService.setAvailable(url, false);
										changed = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									available = storageAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (available) {
										activity.audioCacheService.setAvailable(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		final protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onStop cancels the task. Nothing is redrawn after a cancel or when no record
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		final protected void onCancelled() {
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Collapses the indicator when the item exists and clears the pending flag in both cases.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as both click and context-menu
	 * listener, or swaps the playlist into the existing adapter. It then scrolls to the row saved
	 * by savePosition. With the service bound, it handles a pending auto-play: the track starts
	 * only if the service is preparing, or paused on another playlist, and the request is dropped
	 * either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio92959));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences uses this activity's own file, not the one getPrefs opens.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is paused on an equivalent playlist. isSame is true, so
				// nothing starts, yet autoPlayTrack still becomes -1.
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
	 * also stores the playback state name and current index in the activity preferences. It runs
	 * on pause and before a manual refresh.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShare) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeat(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeat(repeatMode, null);
				handled = true;
			}
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
		} else if (itemId == R.id.refresh) {
			savePosition(); // Position in list
			loadExpandedPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.share) {
			// The share text depends on what is known. With a service track, it is the now-playing
			// text wrapped in listening_to (unless empty or no_track), plus the URL of a remote
			// item. Otherwise it is the local current item through nowPlayingText, and failing
			// both a generic text naming the station.
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {
				nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null) {
					if (nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, nowPlaying);
						} else {
							nowPlaying = "";
						}
					}
				} else {
					nowPlaying = "";
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = nowPlayingText(playlist.getCurrentItem());
			} else {
				nowPlaying = "";
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Group 6 shows the progress dialog; onPrepareDialog then starts the fetch for
			// trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 set the ringtone, notification and alarm sounds. Without the system
			// write-settings permission, the user is first sent to grant it, and the type and
			// index wait in requestCode and trackIndex.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			// Group 4 shares one row using nowPlayingText, falling back to the station text when
			// that is empty, and shows a toast when the row or the playlist is missing.
			case 4:
				if (shareEnabled) {
					int messageId = R.string.listening_to;
					Intent intent = null;
					String nowPlaying;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							nowPlaying = nowPlayingText(trackItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(messageId, StationNames.getName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 11 downloads and then plays. The play intent carries the index, the owner as
			// playlist id, the manager's prefix, the title and a pending load intent. It is
			// wrapped in a PendingIntent and handed to the cache service with the download.
			// Without a bound cache service, the same request goes out as a DOWNLOAD intent with
			// AUTOPLAY.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						Intent playIntent;
						PendingIntent playIntentPending;
						// This local shadows the requestCode field, which stays untouched. Fresh
						// codes from IdGenerator keep these PendingIntents apart, since getService
						// with flags 0 returns an existing one whose intent matches and extras do
						// not count in that match.
						int requestCode = IdGenerator.next();
						Playlist owningPlaylist = playlist;
						String title = trackItem.title;
						playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
						if (owningPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", owningPlaylist.ownerClassName);
						}
						String prefix = Radio92959_PlaylistManager.getActionPrefix();
						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
						}
						Intent loadIntent = Radio92959_PlaylistManager.createLoadIntent(this, "Radio92959_playlist.json");
						PendingIntent loadIntentPending = PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
						playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playIntentPending != null) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri,
										false, true, playIntentPending);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without playing, through the bound cache service or, failing
			// that, a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Group 13 cancels a download, but only while the cache service is bound.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the row is the service's current item in
			// this playlist; otherwise they do nothing.
			case 16:
				boolean canPause = false;
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						canPause = true;
					}
				}
				if (canPause) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				boolean canStop = false;
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						canStop = true;
					}
				}
				if (canStop) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Group 18 resets progress. For the row the service is playing, the player position is
			// reset too. In both cases the cached progress for the URI goes to 0 when the cache
			// service is bound, and the list is redrawn only if a reset happened.
			case 18:
				boolean resetDone;
				boolean isCurrentRow = false;
				if (audioService == null || playlist == null) {
					resetDone = false;
				} else {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						isCurrentRow = true;
					}
					if (isCurrentRow) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						resetDone = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						resetDone = true;
					} else {
						resetDone = false;
					}
				}
				if (resetDone) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the cached copy, directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(trackItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Before API 23 (M), the permission is granted at install time, so the check is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Yes and No share one listener, which tells them apart by the button argument; dismissing the
	 * dialog calls cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Needs external storage write access. If it is not granted, the method either shows a
	 * rationale dialog or requests the permission at once, using the sound type as request code so
	 * onRequestPermissionsResult knows which sound to set. When access is granted, it sets the
	 * sound and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		requestCode = type;
		trackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										requestCode = -1;
										trackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio92959.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
										break;
									default:
										requestCode = -1;
										trackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								requestCode = -1;
								trackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		switch (type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		requestCode = -1;
		trackIndex = -1;
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
	 * ringtones a phone-capable device; each failure shows its own toast. On success, the item,
	 * the playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws, and every caller
	 * here passes one of the three.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Stores the pending type and index, then offers the system write-settings screen for this
	 * package, which returns with request code 50.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		requestCode = ringtoneType;
		this.trackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								requestCode = -1;
								Radio92959.this.trackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
								startActivityForResult(intent, 50);
								break;
							default:
								requestCode = -1;
								Radio92959.this.trackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						requestCode = -1;
						Radio92959.this.trackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		if (request == 50) {
			if (canWriteSettings()) {
				if (requestCode != -1 && trackIndex != -1) {
					setRingtoneWithPermission(requestCode, trackIndex);
				}
			} else {
				requestCode = -1;
				trackIndex = -1;
			}
		}
		super.onActivityResult(request, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
		switch (request) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request, permissions, grantResults);
				break;
		}
		requestCode = -1;
		trackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
		} else {
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && canSetRingtone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A null telephony manager counts as capable; PHONE_TYPE_NONE means the device has no voice
	 * radio.
	 */
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		int type = tm.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the scroll happens after the description has been laid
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem streamItem = trackInfoItem;
			if (streamItem != null) {
				// For a live stream, the status page is fetched unless this address last gave a
				// non-status page; in that case the dialog shows without status.
				if (streamItem.type.isLiveStream()) {
					if (isNewHtml(streamItem.uri)) {
						trackInfoItem = streamItem;
						// The status goes to showTrackInfo (Radio92959DownloadListener); a page that is no status
						// page is remembered in lastBadHtml.
						StreamInfoTask.DownloadListener2 listener = new Radio92959DownloadListener(this, streamItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(streamItem.uri);
						return;
					}
					showTrackInfo(streamItem, TrackInfo2.empty());
					return;
				}
				trackInfoItem = streamItem;
				// The file's tags (artist, album, year) fill the dialog (Radio92959TrackInfoListener).
				TrackInfoListener listener = new Radio92959TrackInfoListener(this, streamItem);
				// Assets are opened under the playlist folder when it is set. For example, folder
				// "music" and uri "a.mp3" open "music/a.mp3".
				if (streamItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String assetFilename = streamItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder)
								? folder + "/" + assetFilename : assetFilename;
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
						task.execute(assetFileDescriptor);
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(streamItem, TrackInfo2.empty());
								}
							});
						}
					}
					return;
				}
				// Any other item is read over HTTP from its URI.
				HttpInfoTask task = new HttpInfoTask(listener);
				trackInfoTask = task;
				task.execute(streamItem.uri);
				return;
			}
			// With no item to fetch, the progress dialog is removed in a posted task, after the
			// current show finishes, and unable_to_get_track_info is shown (Radio92959ErrorRunnable).
			if (handler != null) {
				handler.post(new Radio92959ErrorRunnable(this));
			}
		}
	}

	/**
	 * Receives fetch results. It clears the fetch state at once, then, posted to the main thread,
	 * swaps the progress dialog for the info dialog. When status information is present, the
	 * current song is added to the title after a blank line and a block of status lines is built.
	 * The tag fields are emptied, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String trackTitle;
					String trackShoutcast;
					// empty() is compared by reference, so only that exact object counts as having
					// no information.
					if (info != null && info != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						trackTitle = item.title;
						if (songTitle.length() > 0) {
							trackTitle += nl + nl + info.getSongTitle();
						}
						// A status of 0 reads as offline and any other value as online.
						int messageId = info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline;
						trackShoutcast = getString(messageId) +
								nl + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
								nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
								nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
								nl + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = trackShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Empties the track-info texts and the scroll offset before a new result fills them. Used by
	 * the tag and fallback callbacks (Radio92959TrackInfoListener, Radio92959ShowInfoRunnable).
	 */
	static void clearTrackInfo(Radio92959 radio) {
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
	static void refreshTrackInfoFields(Radio92959 radio) {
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
	static void updateTrackInfoViews(Radio92959 radio) {
		if (radio.showingTrackInfo && radio.trackInfoView != null) {
			TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(radio.trackInfoTitle);
			}
		}
	}

	/**
	 * False for null and for the address recorded as a non-status page.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Extra details follow the title in brackets, in album, artist, year order. For example, title
	 * "Song", album "A" and year "2000" give "Song (A, 2000)". A remote item also gets " " plus
	 * its URL. A non-empty result is wrapped in the listening_to string; otherwise it stays empty.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// Without a title, the URI alone is used.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:
				d = new ProgressDialog(this);
				((ProgressDialog) d).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) d).setIndeterminate(true);
				((ProgressDialog) d).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				return super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app249763.Radio92959.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio92959_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (timeText != null) {
			timeText.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null && timeText != null) {
			blinkTimer.stop();
			timeText.setVisibility(View.VISIBLE);
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleText = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retaining = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio92959_PlaylistManager.getStatus(Radio92959.this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
