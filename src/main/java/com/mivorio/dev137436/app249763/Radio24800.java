/*
 * Shows one station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with per-track cache actions through a bound AudioCacheService. A fixed playlist
 * is built straight from resource arrays. An expandable one is loaded or expanded by the playlist
 * manager service, and PlaylistManagerReceiver swaps in each result and hands it to the audio
 * service. onStart binds both services and registers three local receivers, and onStop saves,
 * cancels the sync task, unbinds and unregisters, so those two methods must stay paired. Playback
 * reaches the screen through AudioServiceReceiver broadcasts and a one-second progress runnable.
 * Row context menus start downloads, sharing, sound setting behind permission steps, and a
 * track-info dialog filled by background tasks.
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

/**
 * Implements the button-click, row-click and row context-menu callbacks itself, so onCreate and
 * updateAdapter register the activity as the listener for each of them.
 */
public class Radio24800
	extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and
	 * with the audio service's current item. It returns whether any record changed, so
	 * onPostExecute redraws the list only when needed. It reaches everything through the activity
	 * field.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and file checks the task reads; doInBackground
		 * dereferences it without a null check, so it must be assigned before execute is called.
		 */
		Radio24800 activity;

		//*-----------------------------------------------------------------------------------------
		@Override
		protected final void onCancelled()
		{
		}
		//*-----------------------------------------------------------------------------------------

		//*-----------------------------------------------------------------------------------------
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Set to true whenever a cache record is changed, and returned boxed so onPostExecute
			// can decide whether the list needs a redraw.
			boolean rc = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task returns false so nothing is redrawn.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both policies are read once per pass, so every row is judged against the same
				// storage and download settings even if they change mid-scan.
				boolean keepCache = CachePolicy.isStorageAvailable();
				boolean allowDownloading = CachePolicy.isDownloadAllowed();
				// With the audio service bound the pass also marks the playing row; the else
				// branch further down only reconciles files against cache records.
				if (activity.audioService != null)
				{
					// The service's current item matters only if the service plays this very
					// playlist; otherwise the empty item is used, so no row counts as the current
					// track.
					boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every iteration, so the cancel(true) issued in
					// onStop ends the scan between rows rather than after the whole list.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							// Rows without a cache record skip the file checks and only take part
							// in the current-track status update further down.
							if (activity.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.available)
								{
									// A row marked available loses that flag when cache storage is
									// off or its file no longer exists, for example after the file
									// was removed outside the app.
									if (!(keepCache && activity.isCacheFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setAvailable(fromUri, false);
										rc = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record that is not marked available is marked
									// available again if its file still exists, and reset to NONE
									// otherwise; both outcomes change the row.
									if (keepCache && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										// The file is still there.
										activity.audioCacheService.setAvailable(fromUri, true);
									}
									else
									{
										// This item is no longer in the cache.
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are started only while downloading is allowed,
								// and only for downloadable files, never for live streams.
								if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistActive || !isCurrentTrack))
								{
									// A record still in PLAYING or STREAMING for a row that is not
									// the active current track is set to STOPPED, clearing a stale
									// playback mark left from earlier.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									rc = true;
								}
							}
							// The active current track takes its status from the service:
							// STREAMING or PLAYING while playing, PAUSED when paused, and it is
							// left unchanged in any other state.
							if (playlistActive && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									rc = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									rc = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file-availability checks run; playback
					// statuses are not touched because there is no current item to compare
					// against.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.available)
								{
									if (!(keepCache && activity.isCacheFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setAvailable(fromUri, false);
										rc = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCache && activity.isCacheFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setAvailable(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									rc = true;
								}
							}
						}
					}
				}
			}
			// Returned boxed because the raw AsyncTask hands its result over as a plain Object.
			return (new Boolean(rc));
		}
		//*-----------------------------------------------------------------------------------------

		//*-----------------------------------------------------------------------------------------
		@Override
		protected final void onPostExecute(Object object)
		{
			// The cast and unboxing rely on doInBackground always returning a Boolean; a cancelled
			// task, an unchanged result or a missing list view skips the redraw.
			Boolean boxedChanged = (Boolean) object;
			if (!isCancelled() && boxedChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		//*-----------------------------------------------------------------------------------------

	} // CacheSyncTask

	//******************************************************************************************
	// *** Member variables ***
	//******************************************************************************************

	int stationIndex = -1;

	/**
	 * Static, so one helper is shared by every instance; here it only answers whether the parent
	 * screen is reachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * Background color for the controls bar, taken from the toolbar swatch when it reports a
	 * theme.
	 */
	private int toolbarColor;
	/**
	 * Last text written to the track title; saved with the instance state and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	/**
	 * The sound request (a REASON value) and row position kept across the permission dialogs and
	 * the write-settings screen; -1 in both means no request is pending.
	 */
	private int	pendingRequestCode = -1;
	private int	pendingPosition = -1;

	/**
	 * Replaced from the stored preferences in onStart.
	 */
	private PlayerType	playerType = PlayerType.STREAM;

	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Fallback colors used until applyIconColors resolves them from the toolbar theme or a forced
	 * value.
	 */
	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * serviceBinding marks a bindService call still waiting for onServiceConnected; together with
	 * serviceBound it keeps onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	protected android.support.v7.widget.RecyclerView recyclerView;
	/**
	 * The playlist shown in the list; it is replaced by loaded or expanded copies and by the
	 * service's own copy when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set when the activity is destroyed for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	// UI
	private boolean ringtoneAllowed = false;
	/**
	 * These flags gate both which context-menu entries appear and whether a chosen entry acts;
	 * only sharing starts enabled.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Looked up lazily by setTimeText; it is also the view the blink timer hides and shows while
	 * paused.
	 */
	private TextView timeCurrentView;

	/**
	 * May stay null when the layout has no seek bar; the receiver and the progress runnable then
	 * update only the time text.
	 */
	private SeekBar seekBar;

	private boolean blinkOn = false;

	/**
	 * While paused, each tick flips the elapsed-time view between visible and invisible; every
	 * place that stops the timer also sets the view visible so it never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn 
						? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created on the main thread, so runnables posted from task callbacks run on the UI thread
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Process-local broadcasts; the three receivers are registered on it in onStart and removed in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	// Recorded on creation of the activity.
	private int rotation = -1;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text, restored after the dialog is shown again, for example
	 * after a rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the track-info dialog; they are saved in the instance state so a
	 * recreated activity shows the same dialog content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in flight, and it is saved so
	 * onCreate can tell that a fetch was interrupted.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because task callbacks may write it off the main thread; a stream URI equal to it
	 * is not queried again and the dialog shows the item's own info instead.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand, rather than one built directly from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and the service exist; it is consumed by
	 * whichever of updateAdapter or onServiceConnected sees both first.
	 */
	private boolean playFirstTrackPending;

	/**
	 * refreshItem is the toolbar refresh action; a spinner requested before the menu exists is
	 * held in refreshProgressPending until onCreateOptionsMenu, and refreshNeeded decides whether
	 * the action is kept at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshProgressPending;
	private boolean refreshNeeded;

	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index taken from the launch intent to play once a playlist and the service are both
	 * ready; -1 means no autoplay.
	 */
	int autoPlayTrack = -1;

	//******************************************************************************************
	// *** Member classes ***
	//******************************************************************************************

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Maps the audio service's local broadcasts onto the controls, elapsed time and title;
		 * every branch runs only while the service plays this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				// We're not currently using the audio service.
				// This protects against the case where our service is still 
				// live, making a broadcast after we managed to lose our binding.
			}
			else
			{
				if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
					// The state extra must be a PlaybackState constant name; valueOf throws on
					// null or on any other text.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						default:
						{
							break;
						}
						case Playing:
						{
							// Playing: redraw the playback UI, show the pause button and end any
							// pause blinking with the time left visible.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (timeCurrentView != null)
								{
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Stopped:
						{
							{
								// Stopped: the seek bar is looked up again because onStop clears
								// the reference, then bar and time go back to zero and the play
								// button is shown.
								if (seekBar == null)
								{
									seekBar = (SeekBar) findViewById(com.mivorio.dev137436.app249763.R.id.seekbar);
								}
								if (seekBar != null)
								{
									seekBar.setProgress(0);
								}
								setTimeText("0:00");
								updatePlayPauseButtons(false);
								if (blinkTimer != null)
								{
									if (timeCurrentView != null)
									{
										blinkTimer.stop();
										timeCurrentView.setVisibility(View.VISIBLE);
									}
								}
								// The title is blanked only when it shows something other than
								// no_track, so the no-track message survives a stop.
								if (statusText != null && !statusText.equals(getString(com.mivorio.dev137436.app249763.R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
						}
						case Paused:
						{
							// Paused: show the play button and start blinking the elapsed time.
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
							break;
						}
						case Preparing:
						{
							// Preparing: show the new track's text, show pause because playback is
							// about to begin, stop blinking and reset bar and time to zero.
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null)
							{
								if (timeCurrentView != null)
								{
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						}
					}
					// Any state change can move a row's playing mark, so the whole list is
					// redrawn; recyclerView is set in onCreate before onStart registers this
					// receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The same position value drives both the bar and the formatted time; a
						// broadcast without the extra counts as position 0.
						int seekPos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						// Without a seek bar only the time is shown.
						int playPos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(playPos));
					}
				}
				else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
					// A missing or empty now-playing text is shown as the no_track message.
					if (trackTitle == null || trackTitle.length() == 0)
					{
						trackTitle = getString(com.mivorio.dev137436.app249763.R.string.no_track);
					}
					else if (audioService != null)
					{
						// With the service stopped a real title is replaced by an empty string,
						// but only when the view currently shows something other than no_track.
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(com.mivorio.dev137436.app249763.R.string.no_track)))
							{
								trackTitle = "";
							}
						}
					}
					setTrackTitle(trackTitle);
				}
				else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
					// An error broadcast without a message leaves the title as it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	//******************************************************************************************
	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds the list, the controls stub and the ad area.
		setContentView(com.mivorio.dev137436.app249763.R.layout.audio_main);
	}
	//******************************************************************************************

	//*-----------------------------------------------------------------------------------------
	private boolean isPlaylistActive()
	{
		// True only when the service is bound and its playlist is the same as this one according
		// to isSameAs; most UI updates check this so news about another playlist is ignored.
		return (audioService != null
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist()));
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private boolean hasTelephony()
	{
		// Starts from true so a missing telephony service still counts as a phone; only
		// PHONE_TYPE_NONE, as on a device without a radio, gives false.
		boolean has = true; // Assume phone on error
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				has = false;
			}
		}
		return has;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void savePlaylist()
	{
		// The playlist is not put in the intent; the manager reads it from its static
		// current-playlist holder, so setCurrentPlaylist must come before startService.
		Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.SAVE", null, this, 
				Radio24800_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24800_playlist.json");
		Radio24800_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private SharedPreferences getAudioPreferences()
	{
		// These preferences are shared under a fixed name, unlike getPreferences in
		// savePlayerState, which is private to this activity.
		return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Priority is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
		// a playlist nor a bound service exists.
		Playlist.ShuffleMode sm = null;
		// Try to get the shuffle mode from the current playlist.  If no playlist,
		// then try to get it from the audio service.  If no service, just
		// return a default.
		if (sm == null)
		{
			if (playlist != null)
			{
				sm = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					sm = audioService.getShuffleMode();
				}
				else
				{
					sm = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return sm;
		
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is set on both this playlist and the service's playlist, which may be separate
		// objects, and then stored under PLAYLIST_MODE so later playlists start with it.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				// commit writes synchronously, so the mode is stored before the toast appears.
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}
		// The shuffle indicator passes a message to confirm the toggle; the menu choices pass null
		// and stay silent.
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Unlike shuffle, the service gets repeat through its own setter; the mode is stored under
		// REPEAT_MODE in the same preferences.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void savePlayerState()
	{
		// Stores the first fully visible row so updateAdapter can scroll back, plus the playlist's
		// playback state and current index; without a layout manager nothing is stored.
		if (layoutManager != null)
		{
			int firstVisItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example with an empty list, position 0 is stored.
			if (firstVisItem == RecyclerView.NO_POSITION)
				firstVisItem = 0;
			// getPreferences is private to this activity, unlike the fixed-name preferences used
			// for the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstVisItem);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private boolean canWriteSettings()
	{
		// Before Android M writing system settings needed no runtime grant, so true is returned
		// there.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private boolean isCacheFileAvailable(String fileName)
	{
		// False for a null or empty name or when the cache service is unbound; otherwise the file
		// under the service's cache path must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void startRefreshProgress()
	{
		// Before the options menu is built refreshItem is null, so the request is remembered and
		// replayed by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void stopRefreshProgress()
	{
		// The pending flag is cleared even without a menu item, so a later menu build does not
		// start a spinner for work that already ended.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void updateAdapter()
	{
		// Attaches the current playlist to the list, restores the saved scroll position and starts
		// any pending autoplay; it runs each time a playlist arrives.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as the adapter's item-click, context-menu and general listener,
			// so row events come back to onItemClick and onCreateItemContextMenu.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio24800));
		}
		else
		{
			// We have an existing adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// An existing adapter only swaps its playlist, which keeps the list's state
				// instead of rebuilding it.
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position if we have one.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by savePlayerState; 0, the default, means the top of the list.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so it never interrupts something playing; both flags are cleared
				// either way, so the request fires at most once.
				if (autoPlayTrack >= 0)
				{
					boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				}
				else if (!playFirstTrackPending)
				{
					// Do nothing.
				}
				else
				{
					// The first-track request follows the same rule and plays index 0; without a
					// bound service both requests wait for onServiceConnected.
					boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameTrack))
					{
						playTrack(0);
					}
					playFirstTrackPending = false;
				}
			}
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	/**
	 * Call this to asynchronously expand the standard playlist.
	 * */
	private void expandPlaylist()
	{
		// Stores a playlist shell with the fixed id, the current shuffle mode and repeat off in
		// the manager's holder, then asks the manager to fill it from the four resource arrays;
		// the result arrives as PLAYLIST_EXPANDED.
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio24800_PlaylistManager.class);

		// Create the playlist and save it in the static variable holder.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio24800/radio_playlist_249763_137436_24800";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio24800_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio24800_track_files);
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio24800_track_titles);
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio24800_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio24800_track_types);
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24800_playlist.json");
		// After expanding, we save immediately and broadcast.
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error
		// stops it.
		startRefreshProgress();
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		// maxAgeMilliSecs bounds how old the saved file may be; callers pass 86400000 (24 hours)
		// or 0, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.action.LOAD", null, this, 
				Radio24800_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24800_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void updatePlaybackUi()
	{
		// Refreshes the title, time and play/pause buttons from the service, and does nothing
		// unless the service plays this playlist.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				// We have a current item, whether playing or not!
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				// A position of -1 means the service has none and is shown as 0:00.
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Removing before posting keeps a single progress loop even when this
						// method runs several times in a row.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			// Set button visibility.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private String getNowPlayingText(AudioItem playItem)
	{
		// Builds "title (year, artist, album)" with missing parts dropped, appends the URI for URL
		// items, and falls back to the bare URI when there is no title. For example title Song
		// with only artist A gives "Song (A)". The field read as byAuthor holds the item's year.
		String playingText = "";
		if (playItem != null)
		{
			String title = playItem.title;
			if (title != null && title.length() > 0)
			{
				String byAuthor = playItem.year;
				String byArtist = playItem.artist;
				String onAlbum = playItem.album;

				boolean authorPresent = byAuthor != null && byAuthor.length() > 0;
				boolean artistPresent = byArtist != null && byArtist.length() > 0;
				boolean albumPresent = onAlbum != null && onAlbum.length() > 0;

				if (authorPresent || artistPresent || albumPresent)
				{
					title += " (";
					if (authorPresent)
					{
						title += byAuthor;
						if (artistPresent)
						{
							title += ", " + byArtist;
						}
						if (albumPresent)
						{
							title += ", " + onAlbum;
						}
					}
					else if (artistPresent)
					{
						title += byArtist;
						if (albumPresent)
						{
							title += ", " + onAlbum;
						}
					}
					else if (albumPresent)
					{
						title += onAlbum;
					}
					title += ")";
				}
				// For URL items the address follows the title, separated by one space.
				if (playItem.isUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += playItem.uri;
				}

				playingText = title;
			}
			else
			{
				String uri = playItem.uri;
				if (uri == null || uri.length() <= 0)
				{
				}
				else
				{
					playingText = playItem.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string; an item with neither title nor URI
		// yields an empty string, which callers replace with the station name.
		return (playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "");
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void setTimeText(String time)
	{
		// The view is resolved lazily and a layout without it is silently ignored.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(com.mivorio.dev137436.app249763.R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no view exists, so it can still be saved and compared
		// later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(com.mivorio.dev137436.app249763.R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// Empty or null messages show nothing; the single toast is created on first use and
			// then only has its text replaced.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void applyIconColors(final int forcedIconColor)
	{
		// -1 means no forced color, and the icon color then comes from the toolbar theme's primary
		// color. The accent color is derived from the same theme using the icon color, and the
		// icon color is applied to play, pause, stop and both texts.
		if (forcedIconColor != -1)
		{
			iconColor = forcedIconColor;
		}
		else
		{
			// Icon: Set color based on theme.
			int iconThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev137436.app249763.R.attr.toolbar_theme);
			if (iconThemeId != 0)
			{
				int iconTheme = ThemeUtils.getPrimaryColor(this, iconThemeId);
				iconColor = ThemeUtils.getIconColor(iconTheme);
			}
		}
		// The accent falls back to the icon color when the theme attribute does not resolve.
		accentColor = iconColor;
		int accentColorThemeId = ThemeUtils.resolveAttr(this, com.mivorio.dev137436.app249763.R.attr.toolbar_theme);
		if (accentColorThemeId != 0)
		{
			int accentTheme = ThemeUtils.getPrimaryColor(this, accentColorThemeId);
			accentColor = ThemeUtils.getAccentColor(accentTheme, iconColor);
		}

		{
			ImageView image = (ImageView) findViewById(com.mivorio.dev137436.app249763.R.id.play);
			if (image != null)
				image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		{
			ImageView image = (ImageView) findViewById(com.mivorio.dev137436.app249763.R.id.pause);
			if (image != null)
				image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		{
			TextView textView = (TextView) findViewById(com.mivorio.dev137436.app249763.R.id.track_title);
			if (textView != null)
				textView.setTextColor(iconColor);
		}
		{
			TextView textView = (TextView) findViewById(com.mivorio.dev137436.app249763.R.id.time_current);
			if (textView != null)
				textView.setTextColor(iconColor);
		}
		{
			ImageView image = (ImageView) findViewById(com.mivorio.dev137436.app249763.R.id.stop);
			if (image != null)
				image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	//*-----------------------------------------------------------------------------------------

	private ImageButton playButton;

	private ImageButton pauseButton;

	//*-----------------------------------------------------------------------------------------
	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause is shown only while playing and while this playlist is active; otherwise play is
		// shown, so exactly one of the two buttons is visible.
		boolean isPlaying = false;
		if (playing && isPlaylistActive())
		{
			isPlaying = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app249763.R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app249763.R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void requestStorageForSet(int reason, int position)
	{
		// Reason and position are stored first so the dialog, permission result or settings result
		// can finish or clear the request later.
		pendingRequestCode = reason;
		pendingPosition = position;

		boolean havePermission = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			havePermission = false;
		}
		else
		{
			havePermission = true;
		}
		if (!havePermission)
		{
			// When the system asks for an explanation, a yes/no dialog comes before the request;
			// the reason doubles as the permission request code matched in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio24800.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}
								// Falls through to default, so No and any other button clear the
								// pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								{
									//No button clicked.
								}
								default:
								{
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
								}
							}
						}
					}, 
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, reason);
			}
		}
		else
		{
			// We have the permissions necessary to set this known reason.
			// Set it now.
			switch (reason)
			{
				// The permission is already held, so the sound is set at once with the matching
				// RingtoneManager type.
				case REASON_SET_RINGTONE:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REASON_SET_NOTIFICATION_SOUND:
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REASON_SET_ALARM_SOUND:
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// The request is complete here, so the pending state is cleared.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The row position travels as the menu item id and the action as the group id, as added by
		// onCreateItemContextMenu; an id of -1 goes to the base class.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			// Groups 1 to 3 set the ringtone, notification or alarm sound: first the
			// write-settings grant, then the storage permission, each step possibly through a
			// dialog.
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageForSet(REASON_SET_RINGTONE, index);
						return true;
					}
					else
					{
						requestWriteSettingsAndSet(REASON_SET_RINGTONE, index);
						return true;
					}
				}
				// A disallowed action falls out of the switch and still reports the item as
				// handled.
				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageForSet(REASON_SET_NOTIFICATION_SOUND, index);
						return true;
					}
					else
					{
						requestWriteSettingsAndSet(REASON_SET_NOTIFICATION_SOUND, index);
						return true;
					}
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageForSet(REASON_SET_ALARM_SOUND, index);
						return true;
					}
					else
					{
						requestWriteSettingsAndSet(REASON_SET_ALARM_SOUND, index);
						return true;
					}
				}
				break;
			}
			case 4:
			{
				// Shares the row's now-playing text, or listening_to with the station name when
				// the row yields none.
				if (shareAllowed)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem playItem = this.playlist.getItem(index);
						if (playItem != null)
						{
							String playingText = getNowPlayingText(playItem);
							if (playingText.length() == 0)
							{
								playingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							// Share the text with another app.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
						{
							Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Group 6 starts the track-info flow: the item is stored and the progress dialog's
			// onPrepareDialog chooses how to fetch its info.
			case 6:
			{
				// Track info
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackItem = audioItem;
						showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Group 11 downloads and then plays: it builds a PendingIntent that starts playback of
			// this row and hands it to the cache service to fire when the download completes.
			case 11:
			{
				// Download into the cache, then play.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A fresh request code for each PendingIntent keeps the system from
						// matching it with an earlier one whose extras differ.
						int requestCode = IdGenerator.next();
						String audioTitle = audioItem.title;
						Intent audioIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
						audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
						if (this.playlist != null)
						{
							audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", this.playlist.id);
						}
						audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24800_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty())
						{
							audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", audioTitle);
						}
						// A second PendingIntent, for loading the saved playlist file, is sent
						// along with the play request.
						Intent playlistLoadIntent = Radio24800_PlaylistManager.createLoadIntent(this, "Radio24800_playlist.json");
						audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent pendingIntentToPlay = PendingIntent.getService(this, requestCode, audioIntent, 0);
						if (pendingIntentToPlay != null)
						{
							// Enqueue the item for caching, with a flag to autoplay when done.
							if (audioCacheService != null)
							{
								// With the cache service bound it is called directly; otherwise
								// the same request goes out as a DOWNLOAD intent, which starts the
								// service.
								audioCacheService.download(audioItem.uri, false, true, pendingIntentToPlay);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingIntentToPlay);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Tell the user something went wrong.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						// Reported as handled even when the PendingIntent could not be built,
						// because the toast has already told the user.
						return true;
					}
				}
				break;
			}
			// Group 12 downloads into the cache without autoplay, under the same downloadable and
			// not-live checks.
			case 12:
			{
				// Download into the cache.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (this.playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}
			// Groups 14 and 15 both simply play the row.
			case 14:
			case 15:
			{
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case 16:
			{
				// Group 16 pauses only when the row is the current track of the playlist the
				// service is playing; for any other row nothing happens.
				boolean wasPlaying = false;
				if (audioService != null && this.playlist != null)
				{
					// Determine if the item we are acting on is active.
					if (this.playlist.isSameAs(audioService.getPlaylist()))
					{
						if (this.playlist.isCurrentIndex(index))
						{
							wasPlaying = true;
						}
					}
					if (wasPlaying)
					{
						// There is a current item which matches the item clicked.  Pause.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(playIntent);
						return true;
					}
				}
				break;
			}
			case 17:
			{
				// Group 17 stops under the same current-track check as pause.
				boolean wasPlaying = false;
				if (audioService != null && this.playlist != null)
				{
					// Determine if the item we are acting on is active.
					if (this.playlist.isSameAs(audioService.getPlaylist()))
					{
						if (this.playlist.isCurrentIndex(index))
						{
							wasPlaying = true;
						}
					}
					if (wasPlaying)
					{
						// There is a current item which matches the item clicked.  Stop.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(playIntent);
						return true;
					}
				}
				break;
			}
			case 18:
			{
				// Group 18 rewinds: for the current track the service's position is reset as well,
				// and for any row the cache record's saved progress is set to 0 before the list is
				// redrawn.
				boolean wasPlaying = false;
				boolean needNotification = false;
				if (audioService != null && this.playlist != null)
				{
					// Determine if the item we are acting on is active.
					if (this.playlist.isSameAs(audioService.getPlaylist()))
					{
						if (this.playlist.isCurrentIndex(index))
						{
							wasPlaying = true;
						}
					}
					if (wasPlaying)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(this.playlist.getUri(index), 0);
						}
						needNotification = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(this.playlist.getUri(index), 0);
							needNotification = true;
						}
					}
					if (needNotification)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19:
			{
				// Group 19 deletes the row's cached file, through the bound service or a DELETE
				// intent.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Reached after a break, so every known group reports handled even when it did nothing.
		return true;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void requestWriteSettingsAndSet(int reason, int position)
	{
		// Yes opens the system write-settings screen for this package; onActivityResult then
		// re-checks the grant and continues with the storage step using the saved reason and
		// position.
		pendingRequestCode = reason;
		pendingPosition = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex)
				{
					switch (buttonIndex)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
							startActivityForResult(intent, REQUEST_CODE_MANAGE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// No button clicked
						}
						default:
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				}
			}, 
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, 
			DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one click listener, which tells them apart by its which argument;
		// back or an outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, onClick)
		.setNegativeButton(android.R.string.no, onClick)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private void setAsSound(final int position, final int ringtoneType)
	{
		// Checks for mounted external storage, a valid index and that the item is not a live
		// stream; a ringtone also needs telephony. The work is done by SetRingtoneService, whose
		// results reach SetRingtoneReceiver.
		boolean haveExtStorage = "mounted".equals(Environment.getExternalStorageState());
		if (haveExtStorage)
		{
			if (playlist != null)
			{
				AudioItem playItem = null;
				if (playlist.isValidIndex(position))
				{
					playItem = playlist.getItem(position);
				}
				if (playItem != null)
				{
					if (playItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The item, the playlist's folder and the sound type travel as extras.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", playItem);
						serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// getSoundTypeName throws for anything but the three RingtoneManager types, and every
			// caller passes one of those.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes equal the REASON values; only the first grant result is checked because a
		// single permission is requested, and the pending state is cleared afterwards in every
		// case.
		switch (requestCode)
		{
			case REASON_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permissions granted.
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REASON_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permissions granted.
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REASON_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permissions granted.
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	//* Get UI object references
	//*-----------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up views, restores saved dialog and refresh state, and chooses how the playlist
		// arrives; service binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		// Broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Layout
		setToolbarTitle(R.string.Radio24800_activity_title);

		// Controls for the main button
		ViewStub musicControlsStub = (ViewStub) findViewById(com.mivorio.dev137436.app249763.R.id.music_controls);
		// The controls layout is inflated into the stub; NO_ID leaves the inflated root with its
		// own id, so the buttons can be found by theirs.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(com.mivorio.dev137436.app249763.R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app249763.R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app249763.R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Stop button
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(com.mivorio.dev137436.app249763.R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the list; later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById(com.mivorio.dev137436.app249763.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			// The keys read here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved item means a fetch was interrupted by recreation, which counts as pending
			// track info.
			if (gettingTrackItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown again at once, before any broadcast arrives.
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Launch extras are used only on a fresh start, so recreation after a rotation does not
		// replay autoplay.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrackPending = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the result.
		if (!Radio24800_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio24800_track_types, 
					R.array.Radio24800_track_files);

			// An expandable playlist is loaded from its saved file, and a PLAYLIST_NOT_LOADED
			// answer then triggers expansion.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Kick off a load.  A pending track info request accepts any saved age.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built straight from the four resource arrays with the same
				// id the manager uses, so isSameAs can match the service's copy.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio24800/radio_playlist_249763_137436_24800";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio24800_track_files, R.array.Radio24800_track_titles,
						R.array.Radio24800_track_descriptions, R.array.Radio24800_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// Set the expandable flag if we don't have a bundle to
			// restore.  If we do have a bundle, we have already
			// restored the flag's previous value.
			if (savedInstanceState == null)
			{
				// On a fresh start during a load, the flags are recomputed; a restored bundle
				// already brought their previous values back.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24800_track_types, 
						R.array.Radio24800_track_files);
			}
			// An expansion already running shows the spinner, which the manager's broadcast later
			// stops.
			if (Radio24800_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// The display rotation at creation is kept in the rotation field.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 selects theme-derived colors until the toolbar swatch may supply a forced one.
		applyIconColors(-1);
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected boolean isParentReachable()
	{
		// The base class asks whether the parent screen can be navigated to; the shared helper
		// answers for the "material" key.
		return (helper.isReachable(this, "material"));
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.mivorio.dev137436.app249763.R.array.activity_000_classes);
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio24800_activity_title);
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	public void onItemClick(int position)
	{
		// A negative position means there is no row and is ignored.
		if (position < 0)
		{
			// No item to play.
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	//******************************************************************************************

	//******************************************************************************************
	//* Track context menu.
	//******************************************************************************************
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the row position as its item id and the action as its group id,
		// matching onContextItemSelected. The track-info entry needs an item, the sound entries
		// need their allow flags, and the ringtone entry also needs telephony.
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, com.mivorio.dev137436.app249763.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.mivorio.dev137436.app249763.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, com.mivorio.dev137436.app249763.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, com.mivorio.dev137436.app249763.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, com.mivorio.dev137436.app249763.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, com.mivorio.dev137436.app249763.R.string.audio_context_menu_share);
			}
		}
	}
	//******************************************************************************************

	//*-----------------------------------------------------------------------------------------
	static final int REASON_SET_RINGTONE = 1;
	/**
	 * These reasons also serve as permission request codes, so they must not collide with other
	 * request codes handled by the base class.
	 */
	static final int REASON_SET_NOTIFICATION_SOUND = 2;
	static final int REASON_SET_ALARM_SOUND = 3;
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	private String getSoundTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
		// any other value.
		int id = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	final static int REQUEST_CODE_MANAGE_SETTINGS = 50;
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	//* Result handler for the write settings screen
	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; the grant is re-checked directly, and when it is given and
		// a request is pending the flow continues with the storage step.
		switch (requestCode)
		{
			case REQUEST_CODE_MANAGE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPosition != -1)
					{
						requestStorageForSet(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onPause()
	{
		// List position and playback state are saved on every pause, so the next updateAdapter can
		// scroll back.
		super.onPause();

		savePlayerState();

		// A pause that starts a configuration change is flagged only later by
		// onRetainCustomNonConfigurationInstance, so the flag is reset here.
		configChanging = false;
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint()
	{
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	//*	Music play
	//*-----------------------------------------------------------------------------------------
	private void	playTrack(int trackNo)
	{
		// Sets the current index, then asks the service to play that index; the adapter's item is
		// only checked for existence. If the binding was lost, it binds again with the same intent
		// and leaves the UI update to onServiceConnected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNo);
		}
		// The adapter must be a PlaylistAdapter; before one is attached no item is found and
		// nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackNo) : null;
		if (audioItem != null && audioService != null)
		{
			// The service gets this playlist object before the play intent, so TRACK_INDEX refers
			// to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackNo);
			startService(audioIntent);

			// Cleared so updatePlaybackUi writes the new track's title.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The track-info fields are written every time; the scroll offset only while the dialog
		// shows.
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the live dialog; when it is not showing, the key is not written
		// and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.scrollview);
				if (scrollView != null)
				{
					// If showing track info, save scroll position
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called when the activity is destroyed for a configuration change.
		configChanging = true;
		// The flag lets onPause-driven logic tell a rotation from a real exit, and the base result
		// is returned unchanged.
		return (super.onRetainCustomNonConfigurationInstance());
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onRestart()
	{
		// Coming back from stopped, an expandable playlist is refreshed: EXPANDED status runs
		// expansion again and SAVED status reloads a file at most 24 hours old.
		super.onRestart();

		if (playlistExpandable)
		{
			// The ad state is reset only on this expandable path.
			AdHelper.reset();

			PlaylistStatus status = Radio24800_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	protected void onStop()
	{
		// Undoes onStart: the expandable playlist is saved unless the manager is saving or
		// expanding, the sync task is cancelled, both services are unbound, the three receivers
		// are removed and the timers stopped.
		super.onStop();

		if (playlistExpandable && !Radio24800_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in progress is unbound too, so no connection callback arrives for a stopped
		// activity.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// cacheBound is true only after a successful bind, so unbindService is never called for a
		// failed one.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null)
		{
			if (timeCurrentView != null)
			{
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		seekBar = null;
		// The spinner is stopped because any running expansion reports back to a receiver that is
		// now unregistered.
		stopRefreshProgress();
	}

	//******************************************************************************************
	@Override
	protected void onToolbarSwatchReady(int theme, int color)
	{
		// A theme of -1 means the swatch has no color; color is passed on unchanged, and -1 there
		// selects theme-derived icon colors.
		if (theme != -1)
		{
			toolbarColor = theme;
			LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev137436.app249763.R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyIconColors(color);
	}

	//******************************************************************************************
	private AudioService audioService;
	//******************************************************************************************

	//******************************************************************************************
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Receives SetRingtoneService's result broadcasts on the local broadcast manager.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	//******************************************************************************************

	//******************************************************************************************
	// *** Private methods ***
	//******************************************************************************************
	private boolean isNewHtml(String html)
	{
		// True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
		// avoid querying a stream URI again.
		return html != null && !html.equals(lastBadHtml);
	}
	//******************************************************************************************

	//******************************************************************************************
	//* Radio24800 :: Service connection callback methods for the audio service
	//******************************************************************************************
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// On connect, takes the service reference, updates the UI, hands over or adopts the
		// playlist and runs any deferred autoplay.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service comes from the binder's serviceReference, and the result is null-checked
			// before use below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null)
			{
				if (isPlaylistActive())
				{
					// A paused track of this playlist restarts the blinking that onStop ended.
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// There is a paused track.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// If the service has no playlist, give it ours.
				if (serviceList == null || serviceList.size() == 0)
				{
					// A service without a playlist, or with an empty one, takes this playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same playlist, the service's copy with its current
					// index and state replaces this one, so the list shows live playback.
					if (playlist.isSameAs(serviceList))
					{
						// This is the same playlist.  Adopt the service's copy.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Autoplay requests that arrived before binding run now and are cleared, so they
				// fire once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				}
				else if (playFirstTrackPending)
				{
					playTrack(0);
					playFirstTrackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};
	//******************************************************************************************

	private ImageButton stopButton;

	/**
	 * Resolved lazily by setTrackTitle and cleared by playTrack and onStop.
	 */
	private TextView trackTitleView;

	//******************************************************************************************
	@Override
	protected void onDestroy()
	{
		// A fetch still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	//******************************************************************************************

	//*-----------------------------------------------------------------------------------------
	//* onCreateOptionsMenu()
	//*-----------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu.
		// This adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The share action is kept and pinned to the toolbar with its icon only while
		// shareMenuVisible is set.
		inflater.inflate(com.mivorio.dev137436.app249763.R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(com.mivorio.dev137436.app249763.R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove menu item.
			menu.removeItem(com.mivorio.dev137436.app249763.R.id.share);
		}
		// The refresh action exists only for expandable playlists; refreshItem keeps it so the
		// spinner can be shown on it.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(com.mivorio.dev137436.app249763.R.id.refresh);
			if (refreshProgressPending)
			{
				// Set the progress indicator immediately!
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(com.mivorio.dev137436.app249763.R.id.refresh);
		}
		// The base class's three-argument overload finishes building the menu.
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}
	//*-----------------------------------------------------------------------------------------

	//*-----------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	//*-----------------------------------------------------------------------------------------

	//******************************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		boolean processed = true;
		// Items left with processed false go on to the base class, whose answer is returned.
		switch (item.getItemId())
		{
			case com.mivorio.dev137436.app249763.R.id.share:
			{
				// Prefers the service's now-playing text, unless it is no_track, plus the URI for
				// URL items; next this playlist's current item; last the station name.
				String playingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(com.mivorio.dev137436.app249763.R.string.no_track)))
					{
						playingText = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						if (current.isUrl())
						{
							if (playingText.length() > 0)
							{
								playingText += " ";
							}
							playingText += current.uri;
						}
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						playingText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (playingText.length() == 0)
				{
					playingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				// Share the text with another app.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				processed = true;
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.goto_current_track:
			{
				Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.refresh:
			{
				// Expand the current playlist.
				savePlayerState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one the base class receives the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					processed = false;
				}
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.shuffle_mode_off:
			{
				// The shuffle choices are applied here and then also passed on to the base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The base class also gets the item.
				processed = false;
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The base class also gets the item.
				processed = false;
				break;
			}
			case com.mivorio.dev137436.app249763.R.id.stop:
			{
				// Stop works with any bound service, whichever playlist it plays.
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio24800.this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}
		boolean rc = true;
		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				rc = true;
			}
			else
			{
				rc = false;
			}
		}
		else
		{
			rc = true;
		}
		return rc;
	}
	//******************************************************************************************

	//******************************************************************************************
	// Handle clicks
	//******************************************************************************************
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == com.mivorio.dev137436.app249763.R.id.play)
			{
				// Play starts from this playlist's current index, or 0 without a playlist, after
				// handing the service the playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio24800.this, audioService.getClass());
					// Start from the current track number, otherwise 0.
					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio24800.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio24800.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.prev)
			{
				// With this playlist active the service changes track; otherwise only the
				// playlist's current index moves and the list is redrawn.
				if (isPlaylistActive())
				{
					Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, Radio24800.this,
							audioService.getClass());
					startService(rewindIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent forwardIntent = new Intent(audioService.getNextAction(), null, Radio24800.this,
							audioService.getClass());
					startService(forwardIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev137436.app249763.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == com.mivorio.dev137436.app249763.R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
				// playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected void onStart()
	{
		// Binds the audio and cache services, registers the three receivers and refreshes the UI;
		// each step is skipped when already done, so a start after onStop rebuilds exactly what
		// onStop removed.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 only binds; playback begins later through play
		// intents.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// the next start tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// The filter lists every action AudioServiceReceiver handles; an action missing here
			// never reaches it.
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneManagerFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
			ringtoneManagerFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
			ringtoneManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneManagerFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Covers the manager's load, not-loaded, saved, expanded and error results, all
			// handled by PlaylistManagerReceiver.
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		// Refreshes from any service reference kept from an earlier binding; a first binding
		// refreshes the UI again in onServiceConnected.
		updatePlaybackUi();
	}
	//******************************************************************************************

	private AudioCacheService audioCacheService;

	//******************************************************************************************
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}
	//******************************************************************************************

	private boolean cacheBound;

	//******************************************************************************************
	private Runnable progressRunnable = new Runnable()
	{
		// Updates the position once a second and reposts itself only while the service is playing,
		// so a pause or stop ends the loop.
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// -1 means an unknown position; the bar gets -1 as well, which a progress bar
					// clamps to its minimum, and the time shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// Unknown position.
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// Update the timer, then repost ourselves.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, and the loop reposts on
					// the time view.
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}
					// Update the timer, then repost ourselves.
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	//******************************************************************************************

	//******************************************************************************************
	// *** Callback methods ***
	//******************************************************************************************
	@Override
	public void onDelayedAdLoad()
	{
		// Loads an ad into the content ad area when the base class signals a delayed load.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: the info dialog keeps its content view in trackInfoView for
		// onPrepareDialog to fill, and the progress dialog's cancel stops the fetch.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface trackInfo, int whichButton)
						{
							// Closes the dialog box.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel simply closes the dialog box.
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case DIALOG_PROGRESS_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel acts only while a task is running; once showTrackInfo has cleared
						// it, the result is already on its way.
						if (trackInfoTask != null)
						{
							// Stop the current request and dismiss the dialog box.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			}
		}
		return (super.onCreateDialog(id));
	}
	//******************************************************************************************

	//******************************************************************************************
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, not just the first creation, so the progress case starts a
		// fresh fetch each time the dialog is shown.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_PROGRESS_GETTING_TRACK_INFO:
			{
				final AudioItem playItem = gettingTrackItem;
				if (playItem != null)
				{
					// For live streams, the status page is queried unless this URI equals
					// lastBadHtml, in which case the item's own info is shown at once.
					if (playItem.type.isLiveStream())
					{
						if (isNewHtml(playItem.uri))
						{
							gettingTrackItem = playItem;
							// Get the stream's track info. A page that is no status page is
							// remembered in lastBadHtml (Radio24800DownloadListener).
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio24800DownloadListener(this, playItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(playItem.uri);
						}
						else
						{
							showTrackInfo(playItem, TrackInfo2.empty());
						}
					}
					else
					{
						gettingTrackItem = playItem;
						// The file's tags (artist, album, year) fill the dialog (Radio24800TrackInfoListener).
						TrackInfoListener trackInfoCallback = new Radio24800TrackInfoListener(this, playItem);
						// Asset items are opened from the app's assets, prefixed with the playlist
						// folder when one is set; folder audio with uri a.mp3 opens audio/a.mp3.
						if (playItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = assetInfoTask;
							// get track info
							try
							{
								String name = playItem.uri;
								String sourcePath = playlist != null ? playlist.folder : null;
								if (sourcePath != null && !"".equals(sourcePath))
								{
									name = sourcePath + "/" + name;
								}
								AssetFileDescriptor afd = getAssets().openFd(name);
								assetInfoTask.execute(afd);
							}
							catch (IOException e)
							{
								// A failed open clears the fetch state so the cancel listener and
								// a later request see no task in flight.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null)
								{
									// The removal is posted, so the dialog is removed after the
									// current show finishes rather than while it is being
									// prepared. The dialog shows the item's own title and
									// description (Radio24800ShowInfoRunnable).
									handler.post(new Radio24800ShowInfoRunnable(this, playItem));
								}
							}
						}
						else
						{
							// Any other item is treated as remote, and its tags are fetched over
							// HTTP.
							HttpInfoTask httpInfoTask = new HttpInfoTask(trackInfoCallback);
							trackInfoTask = httpInfoTask;
							// Get track info from http
							httpInfoTask.execute(playItem.uri);
						}
					}
				}
				else
				{
					// We're missing data: the dialog closes with unable_to_get_track_info
					// (Radio24800ErrorRunnable).
					if (handler != null)
					{
						handler.post(new Radio24800ErrorRunnable(this));
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Each section is filled from its field; a null or empty value hides heading,
				// divider and text together.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.title_text);
					// An empty title shows the track_has_no_title string instead.
					if (textView != null)
						textView
							.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));

					// Artist
					View heading = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.artist_heading);
					View line = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						// Hide if no value
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// Show value
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Album
					heading = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.album_heading);
					line = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						// Hide if no value
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// Show value
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Year
					heading = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.year_heading);
					line = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						// Hide if no value
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// Show value
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Shoutcast data
					heading = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						// Hide if no value
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// Show value
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Description
					heading = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.description_heading);
					line = trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app249763.R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						// Hide if no value
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						// Show value
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved offset is applied by posting, so it runs after the dialog
							// has laid out its text.
							final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
				}
				break;
			}
		}
	}
	//******************************************************************************************

	//******************************************************************************************
	/**
	 * Empties the track-info texts and the scroll offset before a new result fills them. Used by
	 * the tag and fallback callbacks (Radio24800TrackInfoListener, Radio24800ShowInfoRunnable).
	 */
	static void clearTrackInfo(Radio24800 radio)
	{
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
	static void refreshTrackInfoFields(Radio24800 radio)
	{
		if (radio.trackInfoArtist == null)
		{
			radio.trackInfoArtist = "";
		}
		if (radio.trackInfoAlbum == null)
		{
			radio.trackInfoAlbum = "";
		}
		if (radio.trackInfoYear == null)
		{
			radio.trackInfoYear = "";
		}
	}

	/**
	 * Puts the title into a track-info dialog that is already showing. The dialog's other sections
	 * are filled by onPrepareDialog when showDialog follows.
	 */
	static void bindTrackInfoDialog(Radio24800 radio)
	{
		if (radio.showingTrackInfo && radio.trackInfoView != null)
		{
			TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText(radio.trackInfoTitle);
			}
		}
	}

	//******************************************************************************************
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
	{
		// Clearing the task and item first marks the fetch as finished, so the progress dialog's
		// cancel listener no longer acts.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null)
		{
			// Completion may be on a different thread.
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						// A null result or the shared empty TrackInfo2, compared by identity,
						// shows just the item's title with the stream section empty.
						if (trackInfo == null || trackInfo == TrackInfo2.empty())
						{
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}
						else
						{
							// Otherwise the stream's song title follows the item title after a
							// blank line, and the stream section lists status, current and unique
							// listeners, peak, maximum and bitrate, one per line.
							String lineSep = System.getProperty("line.separator");
							trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSep
								+ lineSep + trackInfo.getSongTitle() : audioItem.title);
							trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSep
								+ getString(
									R.string.metadata_current_listeners,
									trackInfo.currentListeners, trackInfo.uniqueListeners)
									+ lineSep
									+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners)
										+ lineSep
										+ getString(R.string.metadata_max_listeners,
											trackInfo.maxListeners)
											+ lineSep
											+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// The tag fields are blanked and the item's description used, so stream
						// results never show stale tags from an earlier track.
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(audioItem.uri);
					}
				}
			);
		}
	}
	//******************************************************************************************

	//******************************************************************************************
	public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle keys for the track-info state, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	public static final String TRACK_INFO_YEAR = "TrackInfoYear";
	public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	//******************************************************************************************

	public static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	private CacheLoader cacheLoader;

	//******************************************************************************************
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect the service is switched to audio_cache.dat, then loadAndMerge is called with
		// this screen's Radio24800_cache.dat.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio24800_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The loader reference is dropped together with the binding flag.
			cacheLoader = null;
		}
	};
	//******************************************************************************************

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private AudioServiceReceiver audioServiceReceiver;

	//******************************************************************************************
	// Carries the service's current track over into a newly loaded copy of its playlist.
	//******************************************************************************************
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service plays the same playlist, its current track carries over into the new
		// copy and the copy takes the service's state. If the service's list differs from both,
		// the service is left alone. In every other case the new copy becomes the service's
		// playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.ensureLoaded();
				// A service list matching this playlist skips the index search and only has its
				// state copied.
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					// An index that still names the service's item is kept; otherwise the item is
					// searched in the new list, then its URI, and -1 leaves the current index
					// unset.
					int trackNo = serviceList.getCurrentIndex();
					if (trackNo == -1 || !AudioItem.areSame(serviceList.getItem(trackNo), audioService.getCurrentItem()))
					{
						// Look for the service's item in the new playlist.
						AudioItem serverItem = audioService.getCurrentItem();
						if (serverItem != null)
						{
							trackNo = newPlaylist.indexOf(serverItem);
							if (trackNo == -1)
							{
								trackNo = newPlaylist.indexOfUri(serverItem.uri);
							}
						}
						else
						{
							trackNo = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNo))
					{
						newPlaylist.setCurrentIndex(trackNo);
					}
				}
				// The new copy takes the service's live playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, which hands it the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	//******************************************************************************************

	//******************************************************************************************
	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * Handles the manager's results: a loaded or expanded list replaces this playlist while
		 * keeping the current repeat and shuffle modes, a missing saved list starts expansion, and
		 * an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the swap: the service should take the new list when it has none
				// or is playing the old one.
				boolean forceServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Set default values before we get the playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat is kept from the current playlist. Shuffle is kept from getShuffleMode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get the playlist from the playlist manager.
				Playlist thisPlaylist = Radio24800_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateAdapter();

					// Save the new extended list.
					savePlaylist();

					// Hands the service the fresh list even when the sync above returned early.
					if (forceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A paused track of this playlist restarts the blinking after the UI refresh.
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Resolve as a first load and expand.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same take-over rule as for a loaded list, computed before the playlist is
				// replaced.
				boolean forceServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Set default values before we get the playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Get the playlist from the playlist manager.
				Playlist thisPlaylist = Radio24800_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					updateAdapter();

					if (forceServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when no playlist was delivered.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app249763.Radio24800.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorWhat = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
				if (errorWhat != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorWhat);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	//******************************************************************************************

}
