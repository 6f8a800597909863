/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents for play, pause, stop, previous and next, and mirrors the
 * service's state, position and now-playing text, which arrive as local broadcasts. The playlist
 * is either built at once from string-array resources or loaded, expanded and saved by
 * Radio24804_PlaylistManager, whose results come back to PlaylistManagerReceiver. onStart binds
 * the audio and cache services and registers three receivers, and onStop saves, unbinds and
 * unregisters them. A long press offers track info, sound-setting, sharing and cache actions, with
 * pending permission requests carried across callbacks in permissionCode and permissionIndex.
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

import com.mivorio.dev137436.app249763.Playlist.RepeatMode;
import com.mivorio.dev137436.app249763.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio24804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the Activity's managed dialogs. showDialog creates each one once through
   * onCreateDialog and fills it through onPrepareDialog on every show. The progress dialog is
   * removed with removeDialog after each fetch, so its next show builds a fresh one and runs the
   * fetch again.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

  /**
   * Request code for the system write-settings screen opened by requestWriteSettings. Only
   * onActivityResult reads it, while the codes 1 to 3 below travel through requestPermissions and
   * onRequestPermissionsResult instead.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // permission request codes
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  // context menu groups
  private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  /**
   * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
   * groups; the download, playback and cache groups from here on are still handled by
   * onContextItemSelected for any menu item that carries them.
   */
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ONLY = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_MUSIC = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_SEEK_RESET = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

  private static boolean useDefault = true;

  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();

  /**
   * Swatch color from onToolbarSwatchReady, painted as the background of the controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so
   * onSaveInstanceState can restore it. The Stopped and now-playing handlers compare it with the
   * no_track string to decide whether to clear the title.
   */
  private String statusText;

  /**
   * Set when playerConnection connects and cleared only in onDestroy; onServiceDisconnected leaves
   * it in place, so every use checks it for null and most also check isPlayingPlaylist.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the result of bindService in onStart and becomes true on connect; onStop unbinds only
   * when it is set.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled and dropped in onStop, so its background loop stops at its next isCancelled check.
   */
  private CacheSyncTask cacheTask;

  /**
   * Root of the track-info dialog layout, inflated once in onCreateDialog. onPrepareDialog,
   * updateTrackInfoViews and onSaveInstanceState find its title, section and scroll views through
   * it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState and
   * reapplied by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0 for each new
   * result.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track-info dialog. They are package-private so the listener and runnable
   * classes that receive fetch results can write them, and all six go through the saved instance
   * state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog is up. It is saved as a
   * parcelable, so after recreation onPrepareDialog starts the fetch again; showTrackInfo and a
   * cancel set it back to null.
   */
  AudioItem pendingItem;
  /**
   * Fetch in flight, whichever of the stream, asset or HTTP tasks onPrepareDialog started;
   * cancelling the progress dialog and onDestroy both call cancel(true) on it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a stream whose page was found not to be a status page; isNewHtml compares a stream uri
   * against it, so such a stream is not fetched again. volatile makes a write from any thread
   * visible to the UI thread, and the value is kept in the saved state.
   */
  volatile String lastHtml;
  /**
   * True when the resource arrays mark the playlist as expandable. Then the list is loaded,
   * expanded and saved through Radio24804_PlaylistManager instead of being built in onCreate, and
   * onRestart and onStop also act on it.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the list and the service are ready. onCreate sets it false,
   * and refreshList and onServiceConnected clear it after acting on it.
   */
  private boolean playFirstOnConnect;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedForConfig;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action of the options menu, or null before the menu exists or when needRefreshAction
   * is false.
   */
  private MenuItem refreshItem;
  /**
   * True when the refresh progress should start as soon as refreshItem exists.
   * startRefreshProgress sets it true only when the menu item is missing, and onCreateOptionsMenu
   * carries the start out. It is saved as StartProgressWhenActionReady.
   */
  private boolean refreshing;
  /**
   * Whether the options menu keeps the refresh item; it is set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be shown. It is set before showDialog because
   * onPrepareDialog returns early without it, and the dialog's OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  // playlist data
  private Playlist playlist;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheLoader cacheLoader;

  // UI elements and flags
  private SeekBar seekBar;
  /**
   * Views are looked up lazily with findViewById in setTimeText, setTrackTitle and the button
   * setup. onStop clears trackTitle and seekBar so they are found again, and a null trackTitle
   * also tells updateControls to reload the now-playing text.
   */
  private TextView timeCurrent;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Passed to StationNames.getName for the share text when no track text can be built.
   */
  int stationIndex = -1;
  /**
   * Pending sound-setting request: the request code and playlist index survive the rationale
   * dialog, the system permission prompt and the write-settings screen. A value of -1 in either
   * means nothing is pending.
   */
  private int permissionCode = -1;
  private int permissionIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and texts; applyTheme replaces these defaults.
   */
  private int themeColor = 0xDfffffff;
  private int themeAccentColor = 0xDfffffff;
  /**
   * serviceBinding is set when bindService is called and serviceBound once the connection arrives,
   * so onStart does not bind twice in between. onStop unbinds when either one is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate the sound-setting and share entries both when the context menu is built and
   * when one of its items is handled.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;
  /**
   * Keeps the share item in the options menu as an always-shown action; false removes it.
   */
  private boolean showShareAction = true;
  /**
   * Next visibility for the blinking time text: true means the next tick shows it.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that builds the activity, the UI thread, and used to post dialog changes
   * from fetch callbacks.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is read only on a fresh start,
   * so a recreation does not replay it; -1 means none, and it is reset after one use.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect this takes the service, refreshes the controls and reconciles the playlists: a
   * service already holding this list supplies its own object, while an empty service is given
   * this list. Then a requested track, or track 0, is started.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
          // The binder carries a reference to the service; its get() result may be null, which the
          // checks that follow allow for.
          audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
          serviceBound = true;
          isTimeDisplayed();
          updateControls();
          // A paused session on this same list makes the time text blink.
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
          }
          if (playlist == null || audioService == null) {
              return;
          }
          Playlist serviceList = audioService.getPlaylist();
          // A non-empty service list that is the same as this one replaces the local object, so
          // index and state changes made by the service show up in this screen's list and adapter.
          // A different non-empty list is left alone and this screen keeps its own.
          if (serviceList != null && serviceList.size() != 0) {
              if (playlist.isSameAs(serviceList)) {
                  playlist = serviceList;
                  // playerType gets 3 wherever this screen hands a list to the service, the same
                  // value this screen sends as PLAYER_TYPE in its intents.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(shouldAutoStart());
                  shouldAutoStart();
                  PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                  if (adapter != null) {
                      adapter.setPlaylist(serviceList);
                  }
              }
          }
          else {
              // The service has no list or an empty one, so it takes this screen's list.
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoPlay(shouldAutoStart());
          }
          shouldAutoStart();
          // A track from the launching intent wins over playFirstOnConnect; both are cleared, so
          // the start happens once per request.
          if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              playFirstOnConnect = false;
              return;
          }
          if (playFirstOnConnect) {
              playTrack(0);
              playFirstOnConnect = false;
          }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
          // Only the bound flag is cleared; audioService keeps the last reference until onDestroy.
          serviceBound = false;
      }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // changeCache and then loadAndMerge run on every connect, so each rebind from onStart
      // repeats both steps with the same file names.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.changeCache("audio_cache.dat");
      cacheService.loadAndMerge("Radio24804_cache.dat");
      shouldAutoStart();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing the flag lets the next onStart bind again.
      cacheBound = false;
      cacheLoader = null;
      shouldAutoStart();
    }
  };

  /**
   * Toggles the time text on each tick of BlinkTimer: with blinkOn false the first tick hides it,
   * the next one shows it, and so on. stopBlinking stops the timer and makes the text visible
   * again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
          if (timeCurrent != null) {
            int visible = blinkOn ? View.VISIBLE : View.INVISIBLE;
            timeCurrent.setVisibility(visible);
            blinkOn = !blinkOn;
          }
      }
  });

  /**
   * Refreshes the elapsed time once a second. It posts itself again only while the service reports
   * playing, so a pause or stop ends the loop, and updateControls removes any pending copy before
   * posting a new one. A position of -1 is shown as 0:00.
   */
  private Runnable positionUpdater = new Runnable() {
      @Override
      public void run() {
          if (audioService != null) {
              if (seekBar != null) {
                  int position = audioService.getPosition();
                  if (position != -1) {
                      seekBar.setProgress(position);
                      setTimeText(TimeFormatter.format(position));
                  }
                  else {
                      seekBar.setProgress(position);
                      setTimeText("0:00");
                  }
                  if (audioService.isPlaying()) {
                      seekBar.postDelayed(positionUpdater, 1000);
                  }
                  return;
              }
              isTimeDisplayed();
              int position = audioService.getPosition();
              if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
              }
              else setTimeText("0:00");
              if (audioService.isPlaying()) {
                  timeCurrent.postDelayed(positionUpdater, 1000);
              }
          }
      }
  };

  /**
   * Fixed switches of this screen: no seek bar, time text shown, now-playing text shown, no auto
   * start. The calls to them elsewhere discard the returned value.
   */
  private static boolean hasSeekBar() {
      return false;
  }

  private static boolean isTimeDisplayed() {
      return true;
  }

  private static boolean showsNowPlayingText() {
      return true;
  }

  private static boolean shouldAutoStart() {
      return false;
  }

  /**
   * Builds the share text for a track. A title with tags becomes, for example with title Song,
   * empty album, artist Band and year 1999, Song (Band, 1999); a URL item then gets a space and
   * its uri appended. Without a title the uri alone is used. An empty result is returned as is,
   * not wrapped in listening_to, so callers can detect it and fall back to the station name.
   */
  private String describeItem(AudioItem item) {
      String result = "";
      if (item != null) {
          String s = item.title;
          if (s != null && s.length() > 0) {
              String album = item.album;
              String artist = item.artist;
              String year = item.year;
              boolean hasAlbum = album != null && album.length() > 0;
              boolean hasArtist = artist != null && artist.length() > 0;
              boolean hasYear = year != null && year.length() > 0;
              // Parentheses appear only when at least one tag is present; with all three present
              // the order is album, artist, year.
              if (hasAlbum || hasArtist || hasYear) {
                  StringBuilder sb = new StringBuilder();
                  sb.append(s).append(" (");
                  if (hasAlbum) {
                      sb.append(album);
                      if (hasArtist) {
                          sb.append(", ").append(artist);
                      }
                      if (hasYear) {
                          sb.append(", ").append(year);
                      }
                  }
                  else if (hasArtist) {
                      sb.append(artist);
                      if (hasYear) {
                          sb.append(", ").append(year);
                      }
                  }
                  else if (hasYear) {
                      sb.append(year);
                  }
                  sb.append(")");
                  s = sb.toString();
              }
              if (item.isUrl()) {
                  if (s.length() > 0)  {
                      s += " ";
                  }
                  s += item.uri;
              }
              result = s;
          }
          else {
              String url = item.uri;
              if (url != null && url.length() > 0) {
                  result = item.uri;
              }
          }
      }
      if (result.length() == 0) {
          return result;
      }
      return getString(R.string.listening_to, result);
  }

  /**
   * Stores the request before anything else, because the permission result arrives later in
   * onRequestPermissionsResult, which reads permissionIndex. With storage permission already
   * granted it sets the sound at once and clears the request; otherwise it shows the rationale
   * dialog when Android asks for one, or requests the permission directly.
   */
  private void setSoundWithPermission(int requestCode, int index) {
    permissionCode = requestCode;
    permissionIndex = index;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog only asks. Its positive button then requests the permission with the
      // stored code, while the negative button, any other button and a cancel all clear the
      // pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface di, final int i) {
              switch(i) {
                case DialogInterface.BUTTON_NEGATIVE: {
                  permissionCode = -1;
                  permissionIndex = -1;
                  break;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                  ActivityCompat.requestPermissions(Radio24804.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionCode);
                  break;
                }
                default: {
                  permissionCode = -1;
                  permissionIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface di) {
              permissionCode = -1;
              permissionIndex = -1;
            }
          });
      }
      else {
        // Without a rationale the system prompt appears at once, and its answer comes back to
        // onRequestPermissionsResult under the same request code.
        ActivityCompat.requestPermissions(this,
          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
    else {
      // Maps each request code to its RingtoneManager type; an unknown code does nothing and still
      // clears the pending request.
      switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
          setSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_SET_NOTIFICATION: {
          setSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_SET_ALARM: {
          setSound(index, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: break;
      }
      permissionCode = -1;
      permissionIndex = -1;
    }
  }

  /**
   * Asks Radio24804_PlaylistManager to load the saved JSON list if it is no older than
   * maxAgeMillisecs. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter makes the receiver expand the list from resources instead.
   */
  private void loadPlaylist(final long maxAgeMillisecs) {
      Intent listIntent = new Intent(
        "com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.action.LOAD", null, Radio24804.this,
        Radio24804_PlaylistManager.class);
      listIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24804_playlist.json");
      listIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(listIntent);
  }

  /**
   * Empties the track-info texts and the scroll offset before a new result fills them. Used by
   * the tag and fallback callbacks (Radio24804TrackInfoListener, Radio24804ShowInfoRunnable).
   */
  static void clearTrackInfo(Radio24804 radio) {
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
  static void refreshTrackInfoFields(Radio24804 radio) {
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
   * Puts the title into a track-info dialog that is already showing. Its other sections are
   * filled by onPrepareDialog when showDialog follows.
   */
  static void updateTrackInfoViews(Radio24804 radio) {
      if (radio.showingTrackInfo && radio.trackInfoView != null) {
          TextView textView = (TextView)radio.trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
              textView.setText(radio.trackInfoTitle);
          }
      }
  }

  /**
   * Receives the fetched info. The task and pending item are cleared first, so neither a cancel
   * nor a saved state starts this fetch again. The dialog swap is posted to the UI-thread handler
   * whichever thread calls this, and showingTrackInfo must be true before showDialog, since
   * onPrepareDialog returns early without it.
   */
  void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                  removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  setTrackInfo(track, info);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG_ID);
                  isNewHtml(track.uri);
              }
          });
      }
  }

  /**
   * Writes the mode to this list and to the service's list, which can be the same object, and
   * stores its name under PLAYLIST_MODE with a synchronous commit. Callers from the options menu
   * pass null to skip the toast.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
      if (playlist != null) {
          playlist.shuffleMode = mode;
      }
      Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
          serviceList.shuffleMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor edit = prefs.edit();
          if (edit != null) {
              edit.putString("PLAYLIST_MODE", mode.name());
              edit.commit();
          }
      }
      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

  /**
   * The repeat mode goes to the service through its setter, to this list, and to preferences under
   * REPEAT_MODE; a null or empty message means no toast.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
      if (audioService != null) {
          audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
          playlist.repeatMode = mode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
          SharedPreferences.Editor edit = prefs.edit();
          if (edit != null) {
              edit.putString("REPEAT_MODE", mode.name());
              edit.commit();
          }
      }
      if (message != null && message.length() > 0) {
          showToast(message);
      }
  }

  /**
   * Fills the dialog texts for a track. info is compared by identity with TrackInfo2.empty(), so
   * only a real result adds stream statistics. With track title Radio and song title Song, the
   * title becomes Radio, two line separators, then Song. Artist, album and year are cleared, and
   * the description comes from the track.
   */
  private void setTrackInfo(AudioItem track, TrackInfo2 info) {
      String shoutcast;
      if (info != null && info != TrackInfo2.empty()) {
          String lineSeparator = System.getProperty("line.separator");
          if (info.getSongTitle().length() > 0) {
              trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
          } else {
              trackInfoTitle = track.title;
          }
          // Any non-zero status counts as online.
          String status = info.status != 0 ? getString(R.string.metadata_status_online) :
                  getString(R.string.metadata_status_offline);
          shoutcast = status + lineSeparator
                  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                  + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                  + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                  + getString(R.string.metadata_bitrate, info.bitrate);
      } else {
          trackInfoTitle = track.title;
          shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = track.description;
  }

  /**
   * One listener serves both buttons, which tell themselves apart by the BUTTON_POSITIVE and
   * BUTTON_NEGATIVE constants; a back press goes to the cancel listener.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Switches between the play and pause buttons. A true argument only counts when the service
   * holds this playlist: then pause is shown and play hidden; otherwise play is shown and pause
   * hidden. A button that is not cached yet is looked up and skipped if the layout lacks it.
   */
  private void setTrackInfoVisibility(boolean showControls) {
    if (showControls) {
        showControls = isPlayingPlaylist();
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
        if (showControls) {
            playButton.setVisibility(View.GONE);
        }
        else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        if (showControls) {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False without a bound cache service or with an empty name; otherwise it checks for the file on
   * disk at the path the service gives for that name.
   */
  private boolean cacheFileExists(String file) {
      return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getCachePath(file)).exists();
  }

  /**
   * True for any non-null uri other than lastHtml, so a null uri never starts a stream fetch.
   */
  private boolean isNewHtml(String html) {
      return html != null && !html.equals(lastHtml);
  }

  /**
   * Stores the request, then asks the user to open the system write-settings screen for this
   * package. That screen returns through onActivityResult with REQUEST_WRITE_SETTINGS, which runs
   * setSoundWithPermission again with the stored values if the right was granted; declining or
   * cancelling here clears the request.
   */
  private void requestWriteSettings(int requestCode, int position) {
    permissionCode = requestCode;
    permissionIndex = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int i) {
          switch (i) {
            case DialogInterface.BUTTON_NEGATIVE: {
              permissionCode = -1;
              permissionIndex = -1;
              break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            }
            default: {
              permissionCode = -1;
              permissionIndex = -1;
              break;
            }
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface di) {
          permissionCode = -1;
          permissionIndex = -1;
        }
      });
  }

  // takes over the current track and state from the service's copy of the same playlist
  private void syncPlaylistFromService(Playlist list) {
      // Runs when a new list arrives. When the service's list matches this screen's list, only the
      // playback state is copied. Otherwise the service's list must be the same as the given one,
      // or the method returns without touching the service. The current index is then taken from
      // the service: its own index when that still points at its current item, else a search of
      // the given list by item and then by uri.
      if (audioService == null || list == null) {
          return;
      }
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
          Playlist.ensureLoaded();
          if (!serviceList.matches(playlist)) {
              if (!serviceList.isSameAs(list)) {
                  return;
              }
              int index = serviceList.getCurrentIndex();
              if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                      index = list.indexOf(current);
                      if (index == -1) {
                          index = list.indexOfUri(current.uri);
                      }
                  }
                  else {
                      index = -1;
                  }
              }
              // An index of -1 or one out of range leaves the list's current index as it was.
              if (list.isValidIndex(index)) {
                  list.setCurrentIndex(index);
              }
          }
          // The playback state is copied whenever the service holds a list, and the list is then
          // handed to the service even when the service had none.
          list.playbackState = audioService.getState();
      }
      audioService.setPlaylist(list);
      audioService.playerType = 3;
  }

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

  /**
   * A color of -1 means derive the tint from the primary color of the toolbar theme attribute; any
   * other value is used as given, and resolveAttr returning 0 leaves the earlier tint. The accent
   * is computed from that primary color and the tint, or equals the tint when the attribute is
   * missing. The tint then goes to the play, pause, stop, title and time views.
   */
  private void applyTheme(final int color) {
      int attr;
      if (color == -1) {
          // Calculate the primary color
          attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
          if (attr != 0) {
              themeColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, attr));
          }
      }
      else {
          themeColor = color;
      }

      // Calculate the accent color
      themeAccentColor = themeColor;
      attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
          themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, attr), themeColor);
      }

      final ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
          play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      final ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
          pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      final TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
          trackTitle.setTextColor(themeColor);
      }

      final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
          timeCurrent.setTextColor(themeColor);
      }

      final ImageView stop = (ImageView) findViewById(R.id.stop);
      if (stop != null) {
          stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * Hands a track to SetRingtoneService only when external storage is mounted, a playlist exists,
   * the index is valid and the track is not a live stream; each failed check shows its own toast.
   * The service reports back through the RINGTONE_SET and ERROR broadcasts that
   * SetRingtoneReceiver receives.
   */
  private void setSound(int position, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          if (playlist != null) {
              final AudioItem item = playlist.isValidIndex(position) ?
                      playlist.getItem(position) : null;
              if (item != null) {
                  if (!item.type.isLiveStream()) {
                      // isPhoneDevice counts a missing TelephonyManager as a phone, so only a
                      // known PHONE_TYPE_NONE blocks a ringtone.
                      if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                          Toast.makeText(Radio24804.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                          return;
                      }
                      Intent intent = new Intent(Radio24804.this, SetRingtoneService.class);
                      intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                      intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                      startService(intent);
                  }
                  else {
                      Toast.makeText(Radio24804.this,
                        getString(R.string.unable_to_set_live_stream,
                          typeName(type)),
                        Toast.LENGTH_LONG).show();
                  }
              }
              else {
                  Toast.makeText(Radio24804.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          }
          else {
              Toast.makeText(Radio24804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }
      else {
          Toast.makeText(Radio24804.this,
            getString(R.string.unable_to_set_no_external_storage,
              typeName(type)),
            Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Looks the view up on first use and does nothing if the layout has none.
   */
  private void setTimeText(String text) {
      if (timeCurrent == null)
          timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null)
          timeCurrent.setText(text);
  }

  /**
   * Sets the list's current index before handing the list to the service, so the service sees the
   * chosen track, then sends the play action with that index. The item comes from the adapter, so
   * nothing starts when the adapter is missing or has no item there, or when the service is not
   * connected. Clearing trackTitle makes updateControls reload the now-playing text.
   */
  private void playTrack(int position) {
      if (playlist != null)
          playlist.setCurrentIndex(position);
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(position) : null;
      if (item != null && audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
          startService(intent);
          trackTitle = null;
          // When not yet bound, binding with the play intent lets onServiceConnected finish the
          // setup; when bound, the controls refresh at once.
          if (!serviceBound) {
              serviceBinding = true;
              bindService(intent, playerConnection, BIND_AUTO_CREATE);
          }
          else {
              updateControls();
          }
      }
  }

  private void setTrackTitle(String text) {
      statusText = text;
      if (trackTitle == null)
          trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
          trackTitle.setText(text);
  }

  /**
   * Turns a RingtoneManager type into its display name for the toasts in setSound; any other type
   * throws IllegalArgumentException.
   */
  private String typeName(int ringtoneType) {
      int resource;
      switch (ringtoneType) {
          case RingtoneManager.TYPE_RINGTONE: {
              resource = R.string.ringtone;
              break;
          }
          case RingtoneManager.TYPE_NOTIFICATION: {
              resource = R.string.notification_sound;
              break;
          }
          case RingtoneManager.TYPE_ALARM: {
              resource = R.string.alarm_sound;
              break;
          }
          default: {
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
          }
      }
      return getString(resource);
  }

  /**
   * Always returns radio_event; the calls after user actions do not use the value.
   */
  private static String eventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the list from the resource arrays in Radio24804_PlaylistManager. A builder with this
   * screen's id, the current shuffle mode and repeat OFF is passed through setLastPlaylist before
   * the intent is sent, and the service is asked to save after expanding. The refresh progress
   * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
      Intent intent = new Intent(
        "com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio24804_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Radio24804/radio_playlist_249763_137436_24804";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();
      Radio24804_PlaylistManager.setLastPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24804_track_files);
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24804_track_titles);
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24804_track_descriptions);
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24804_track_types);
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24804_playlist.json");
      intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshProgress();
  }

  /**
   * Shows the current list: creates the adapter on first use and afterwards only swaps its
   * playlist, then scrolls to the row savePosition stored under listIndex. With a list and a
   * connected service it then acts on a pending autoplay request.
   */
  private void refreshList() {
      if (recycler == null) {
          return;
      }
      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24804));
      }
      else {
          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null) {
              adapter.setPlaylist(playlist);
          }
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
          int index = preferences.getInt("listIndex", 0);
          if (layoutManager != null)
              layoutManager.scrollToPosition(index);
      }

      if (playlist == null || audioService == null) {
          return;
      }
      boolean same;
      // Starts auto play only when the service is stopped, or is paused on another playlist.
      // Otherwise an ongoing session is not interrupted. The requested track is cleared either
      // way.
      if (autoPlayTrack >= 0) {
          same = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
                  (audioService.isPaused() && !same)) {
              playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
      }
      else if (playFirstOnConnect) {
          same = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
                  (audioService.isPaused() && !same)) {
              playTrack(0);
          }
      }
      else {
          return;
      }
      // Reached only after one of the two autoplay branches, so an ordinary refresh keeps the flag
      // as it is.
      playFirstOnConnect = false;
  }

  /**
   * A named preferences file for the shuffle and repeat modes, separate from getPreferences, which
   * holds this screen's list position and player state.
   */
  private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * mode starts as null, so the branch always runs: the list's shuffle mode wins, then the
   * service's, then SEQUENTIAL.
   */
  private ShuffleMode getPlaylistMode() {
      ShuffleMode mode = null;
      if (mode == null) {
          if (playlist != null) {
              mode = playlist.shuffleMode;
          }
          else if (audioService != null) {
              mode = audioService.getShuffleMode();
          }
          else mode = ShuffleMode.SEQUENTIAL;
      }
      return mode;
  }

  /**
   * Stores the first fully visible row under listIndex, using 0 when no row is fully visible, plus
   * the list's playback state name and current index. It runs in onPause and before a refresh, and
   * refreshList reads listIndex back.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", index);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a list that isSameAs this one, whether or not it is playing; most
   * control updates are limited to that case.
   */
  private boolean isPlayingPlaylist() {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The text is made visible again so a stop in the middle of a blink does not leave it hidden;
   * nothing happens when the time view was never found.
   */
  private void stopBlinking() {
      if (blinkTimer != null && timeCurrent != null) {
          blinkTimer.stop();
          timeCurrent.setVisibility(View.VISIBLE);
      }
  }

  /**
   * Before API level M the right is granted at install, so the result is true there.
   */
  private boolean canWriteSettings() {
      boolean can = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          can = Settings.System.canWrite(this);
      }
      return can;
  }

  /**
   * A missing TelephonyManager counts as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu item exists, its action view is expanded now and refreshing becomes false;
   * otherwise refreshing is set so onCreateOptionsMenu starts the progress when the item appears.
   */
  private void startRefreshProgress() {
      boolean start = refreshItem == null;
      if (!start) {
          android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
      refreshing = start;
  }

  /**
   * Zeroes the seek bar, if the layout has one, and shows 0:00.
   */
  private void resetPosition() {
      if (seekBar == null)
          seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
          seekBar.setProgress(0);
      }
      setTimeText("0:00");
  }

  private void stopRefreshProgress() {
      if (refreshItem != null) {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshing = false;
  }

  /**
   * Refreshes the controls only when the service holds this list. The now-playing text is fetched
   * only while trackTitle is null, which is after playTrack or onStop. While playing, any pending
   * position update is removed before a new one is posted a second later.
   */
  private void updateControls() {
      if (audioService != null && isPlayingPlaylist()) {
          if (audioService.hasTrack()) {
              if (trackTitle == null) {
                  setTrackTitle(audioService.getNowPlayingText());
              }
              int position = audioService.getPosition();
              setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
              if (audioService.isPlaying() && timeCurrent != null) {
                  timeCurrent.removeCallbacks(positionUpdater);
                  timeCurrent.postDelayed(positionUpdater, 1000);
              }
          }
          else {
              setTimeText("0:00");
          }
          setTrackInfoVisibility(audioService.isPlaying());
      }
  }

  /**
   * Passes the list through the static setLastPlaylist and asks the manager service to write it to
   * the JSON file.
   */
  private void savePlaylist() {
      Intent listIntent = new Intent(
        "com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.action.SAVE", null, Radio24804.this,
        Radio24804_PlaylistManager.class);
      listIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24804_playlist.json");
      Radio24804_PlaylistManager.setLastPlaylist(playlist);
      startService(listIntent);
  }

  private void startBlinking() {
      if (blinkTimer != null) {
          blinkTimer.start();
      }
  }

  // playlist item click handling
  @Override
  public void onItemClick(final int position) {
      // A negative position, such as RecyclerView.NO_POSITION, is ignored; any other one starts
      // playback of that row.
      if (position < 0) {
          return;
      }
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the playlist index, which onContextItemSelected reads back as the
   * position. An invalid index adds nothing, the track-info entry appears only for a real item,
   * and the ringtone entry only on devices with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
      if (playlist == null || !playlist.isValidIndex(index)) {
          return;
      }
      final AudioItem item = playlist.getItem(index);
      if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && isPhoneDevice()) {
          menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotification) {
          menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarm) {
          menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
          menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio24804_activity_title);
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
      return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }

  /**
   * Only the write-settings screen is handled. If the right is now granted and a request is
   * pending, setSoundWithPermission runs again, which may still ask for storage permission;
   * otherwise the pending request is cleared. super is called in every case.
   */
  @Override
  protected void onActivityResult(final int request, final int result, final Intent data) {
      switch (request) {
          case REQUEST_WRITE_SETTINGS: {
              final boolean can = canWriteSettings();
              if (can) {
               if (permissionCode != -1 && permissionIndex != -1) {
                   setSoundWithPermission(permissionCode, permissionIndex);
               }
              }
              else {
                  permissionCode = -1;
                  permissionIndex = -1;
              }
              break;
          }
      }
      super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  /**
   * Dispatches the control buttons. Play, pause and stop go to the service as start-service
   * intents; previous and next also go to the service when it holds this list, and otherwise only
   * move this list's cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE,
   * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
      if (view == null) {
          return;
      }
      int id = view.getId();
      if (id == R.id.play) {
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
              // The current index, or 0 without a list, chooses the track the service plays.
              intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
              intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
              startService(intent);
              eventName();
              getActivityTitleForAnalytics();
          }
      }
      else if (id == R.id.pause) {
          if (audioService != null) {
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
      }
      else if (id == R.id.stop) {
          if (audioService != null) {
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
      }
      else if (id == R.id.prev) {
          if (isPlayingPlaylist()) {
              startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
              return;
          }
          if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
              return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next) {
          if (isPlayingPlaylist()) {
              startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
              return;
          }
          if (playlist != null) {
              playlist.next(Playlist.AdvanceMode.MANUAL);
              RecyclerView.Adapter adapter = recycler.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
              return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle) {
          if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
              setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              return;
          }
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
          // Without a list the mode counts as OFF, so the first tap selects ONE_TRACK.
          RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
          switch (mode) {
              case OFF: {
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
              }
              case ONE_TRACK: {
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
              }
              case ALL_TRACKS: {
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
              }
              default: {
                  break;
              }
          }
      }
  }

  /**
   * The item id carries the playlist index and the group id the action. An id of -1 and unknown
   * groups go to super, and every known group returns true even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
      final int position = item.getItemId();
      if (position != -1) {
          switch (item.getGroupId()) {
              // Only sets pendingItem and shows the progress dialog; onPrepareDialog starts the
              // fetch for it.
              case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        final boolean isStream = track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
              }
              case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                if (!canSetRingtone) {
                    break;
                }
                // The right to write system settings is checked first and storage permission
                // afterwards inside setSoundWithPermission, so up to two prompts can come before
                // the sound is set.
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_RINGTONE, position);
                }
                break;
              }
              case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
                if (!canSetNotification) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                }
                break;
              }
              case CONTEXT_MENU_GROUP_SET_ALARM: {
                if (!canSetAlarm) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_ALARM, position);
                }
                else {
                    requestWriteSettings(REQUEST_SET_ALARM, position);
                }
                break;
              }
              case CONTEXT_MENU_GROUP_SHARE: {
                if (!canShare) {
                    break;
                }
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // describeItem returns empty text for a track with neither title nor uri,
                        // and the station name is shared instead.
                        String trackInfo = describeItem(track);
                        if (trackInfo.length() == 0) {
                            trackInfo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        startActivity(sendIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
              }
              // Downloads a track and plays it when done. The play intent names the track index,
              // player type, playlist id, manager prefix and title, and embeds a PendingIntent
              // that reloads the saved list. Each PendingIntent gets a fresh request code from
              // IdGenerator, because Android treats PendingIntents with equal request codes and
              // matching intents as one, so a reused code could hand back an earlier intent.
              case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, Radio24804.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24804_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio24804_PlaylistManager.createLoadIntent(Radio24804.this, "Radio24804_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio24804.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(Radio24804.this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with the autoplay
                            // flag and intent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                i.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Radio24804.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
              }
              // Downloads without autoplay, under the same checks: the track must be downloadable
              // and not a live stream.
              case CONTEXT_MENU_GROUP_DOWNLOAD_ONLY: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        }
                        else {
                            Intent i = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                            i.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
              }
              // Cancelling needs the bound cache service; without it nothing is sent.
              case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
              }
              case CONTEXT_MENU_GROUP_PLAY:
              case CONTEXT_MENU_GROUP_PLAY_MUSIC: {
                  playTrack(position);
                  eventName();
                  getActivityTitleForAnalytics();
                  break;
              }
              // Pause and stop act only on the track the service is playing from this list; any
              // other row is ignored.
              case CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
              }
              case CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
              }
              // For the service's current track of this list, both the player position and the
              // cached progress are reset; for any other row only the cached progress is, which
              // needs the cache service. Rows are redrawn only when one of these happened.
              case CONTEXT_MENU_GROUP_SEEK_RESET: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
              }
              // Deletes the cached copy directly, or through a DELETE intent when the cache
              // service is not bound.
              case CONTEXT_MENU_GROUP_DELETE_CACHE: {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        }
                        else {
                            Intent i = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                break;
              }
              default: {
                return super.onContextItemSelected(item);
              }
          }
          return true;
      }
      return super.onContextItemSelected(item);
  }

  /**
   * Builds the screen in order: inflates the controls, wires the buttons and the list, restores
   * the saved state, reads the autoplay track on a fresh start, then gets the playlist. While the
   * manager service is already loading or expanding, the list arrives later by broadcast;
   * otherwise an expandable list is loaded from its saved file, and a fixed one is built from the
   * resource arrays and shown at once.
   */
  @Override
  public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio24804_activity_title);
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
          stub.setLayoutResource(R.layout.radio_controls);
          // With NO_ID, the inflated view keeps the id from the layout's root.
          stub.setInflatedId(View.NO_ID);
          if (stub.inflate() == null) {
              stub.setVisibility(View.GONE);
          }
      }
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
      // A fixed size lets RecyclerView skip measuring itself again when the adapter's rows change.
      recycler = (RecyclerView)findViewById(R.id.recycler);
      recycler.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);
      boolean restoringTrackInfo;
      if (savedState != null) {
          // A pending fetch also counts as restoring the dialog, so the list load below uses a
          // maximum age of 0.
          restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = restoringTrackInfo;
          lastHtml = savedState.getString("LastBad7Html");
          pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
          if (pendingItem != null) {
              restoringTrackInfo = true;
          }
          trackInfoTitle = savedState.getString("TrackInfoTitle");
          trackInfoAlbum = savedState.getString("TrackInfoAlbum");
          trackInfoArtist = savedState.getString("TrackInfoArtist");
          trackInfoYear = savedState.getString("TrackInfoYear");
          trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedState.getString("TrackInfoDescription");
          trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
          statusText = savedState.getString("StatusText");
          if (statusText != null) {
              setTrackTitle(statusText);
          }
          refreshing = savedState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      }
      else {
          restoringTrackInfo = false;
      }
      Intent intent = getIntent();
      if (intent != null && savedState == null) {
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }
      playFirstOnConnect = false;
      if (!Radio24804_PlaylistManager.isLoadingOrExpanding(this)) {
          playlistExpandable = Playlist.isExpandable(this, R.array.Radio24804_track_types, R.array.Radio24804_track_files);
          if (playlistExpandable) {
              needRefreshAction = true;
              // 86400000 ms is 24 hours, so a saved list up to a day old is reused; 0 is passed
              // while a track-info dialog is being restored.
              loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
          }
          else {
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.id = "Radio24804/radio_playlist_249763_137436_24804";
              builder = builder.fromResources(this, R.array.Radio24804_track_files, R.array.Radio24804_track_titles, R.array.Radio24804_track_descriptions, R.array.Radio24804_track_types);
              builder.source = Playlist.PlaylistSource.AUTOMATIC;
              builder.shuffleMode = getPlaylistMode();
              builder.repeatMode = RepeatMode.OFF;
              builder.ownerClassName = getClass().getName();
              playlist = builder.build();
              refreshList();
          }
      }
      else {
          if (savedState == null) {
              // On a fresh start during a running load the flags are worked out here; after
              // recreation they came from the bundle.
              needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24804_track_types, R.array.Radio24804_track_files);
          }
          if (Radio24804_PlaylistManager.isExpanding(this)) {
              startRefreshProgress();
          }
      }
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
          rotation = defaultDisplay.getRotation();
      }
      // -1 makes applyTheme derive the tint from the theme; onToolbarSwatchReady applies it again
      // later with the swatch's title color.
      applyTheme(-1);
  }

  /**
   * The Activity calls this once per id and keeps the dialog until removeDialog. The track-info
   * dialog keeps its view in trackInfoView, and its OK button and cancel clear showingTrackInfo so
   * a recreation does not show it again.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
      ProgressDialog progress;
      switch (id) {
          case TRACK_INFO_DIALOG_ID: {
              LayoutInflater inflater = LayoutInflater.from(this);
              trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
              return new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(final DialogInterface i, final int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(final DialogInterface di) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
          }
          case GETTING_TRACK_INFO_DIALOG_ID: {
              progress = new ProgressDialog(this);
              progress.setMessage(getString(R.string.getting_track_info));
              progress.setIndeterminate(true);
              // Cancelling while a fetch runs stops the task and removes the dialog, so the next
              // request builds a fresh one; with no task the dialog simply closes and stays
              // cached.
              progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface i) {
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingItem = null;
                          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                      }
                  }
              });
              return progress;
          }
      }
      return super.onCreateDialog(id);
  }

  /**
   * Builds the options menu. With showShareAction the share item is always shown as an action with
   * its icon, otherwise it is removed. The refresh item is kept only when needRefreshAction is
   * set, and a progress start recorded in refreshing is carried out now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if (showShareAction) {
          MenuItem share = menu.findItem(R.id.share);
          if (share != null) {
              share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              if (share != null) {
                  share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  share.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      } else {
          menu.removeItem(R.id.share);
      }
      if (needRefreshAction) {
          refreshItem = menu.findItem(R.id.refresh);
          if (refreshing) {
              startRefreshProgress();
          }
      }
      else {
          refreshItem = null;
          menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the fetch and drops pendingItem and the service reference; the services were already
   * unbound in onStop.
   */
  @Override
  protected void onDestroy() {
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
  }

  /**
   * Items handled here return true. The shuffle items leave handled false, so
   * super.onOptionsItemSelected still sees them after the mode is set. goto_current_track only
   * shows a no-current-track toast, and refresh saves the list position before expanding.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
          case R.id.goto_current_track: {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;
          }
          case R.id.refresh: {
              savePosition();
              expandPlaylist();
              eventName();
              getActivityTitleForAnalytics();
              handled = true;
              break;
          }
          case R.id.repeat_mode_all: {
              if (playlist != null) {
                  final RepeatMode mode = RepeatMode.ALL_TRACKS;
                  setRepeatMode(mode, null);
                  handled = true;
              }
              break;
          }
          case R.id.repeat_mode_off: {
              if (playlist != null) {
                  final RepeatMode mode = RepeatMode.OFF;
                  setRepeatMode(mode, null);
                  handled = true;
              }
              break;
          }
          case R.id.repeat_mode_single: {
              if (playlist != null) {
                  final RepeatMode mode = RepeatMode.ONE_TRACK;
                  setRepeatMode(mode, null);
                  handled = true;
              }
              break;
          }
          case R.id.share: {
              // The share text prefers the service's now-playing text, unless it equals the
              // no_track string, followed by the item's uri for URL items. When the service is
              // missing or has no track it describes the list's current item, and with nothing at
              // all it names the station.
              String trackInfo = "";
              if (audioService != null && audioService.hasTrack()) {
                  String nowPlaying = audioService.getNowPlayingText();
                  if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                      trackInfo = getString(R.string.listening_to, nowPlaying);
                  }
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null && currentItem.isUrl()) {
                      if (trackInfo.length() > 0)  {
                          trackInfo += " ";
                      }
                      trackInfo += currentItem.uri;
                  }
              }
              else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  trackInfo = describeItem(playlist.getCurrentItem());
              }
              if (trackInfo.length() == 0) {
                  trackInfo = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
              }
              Intent sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
              startActivity(sendIntent);
              handled = true;
              break;
          }
          case R.id.shuffle_mode_off: {
              final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
              setShuffleMode(mode, null);
              break;
          }
          case R.id.shuffle_mode_on: {
              final ShuffleMode mode = ShuffleMode.SHUFFLE;
              setShuffleMode(mode, null);
              break;
          }
          case R.id.stop: {
              if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
              }
              handled = true;
              break;
          }
      }
      if (handled) {
          return true;
      }
      if (super.onOptionsItemSelected(item)) {
          return true;
      }
      return false;
  }

  /**
   * Saving here covers every way of leaving the screen; refreshList restores the list position
   * from it.
   */
  @Override
  protected void onPause() {
      super.onPause();
      savePosition();
      retainedForConfig = false;
  }

  /**
   * Runs on every showDialog. For the info dialog it fills each section and hides the heading,
   * line and text of any section whose text is empty. For the progress dialog it starts the fetch
   * that fits the pending track, whose result reaches showTrackInfo directly or through the
   * listener classes.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
          case TRACK_INFO_DIALOG_ID: {
              if (!showingTrackInfo) {
                  return;
              }
              if (trackInfoView == null) {
                  return;
              }
              TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
              if (trackTitle != null) {
                  // An empty title falls back to track_has_no_title.
                  String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                  trackTitle.setText(title);
              }
              View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
              View artistLine = trackInfoView.findViewById(R.id.artist_line);
              TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
              if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                  if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                  if (artistText != null) {
                      artistText.setText(trackInfoArtist);
                      artistText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                  if (artistLine != null) artistLine.setVisibility(View.GONE);
                  if (artistText != null) artistText.setVisibility(View.GONE);
              }
              View albumHeading = trackInfoView.findViewById(R.id.album_heading);
              View albumLine = trackInfoView.findViewById(R.id.album_line);
              TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                  if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                  if (albumText != null) {
                      albumText.setText(trackInfoAlbum);
                      albumText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                  if (albumLine != null) albumLine.setVisibility(View.GONE);
                  if (albumText != null) albumText.setVisibility(View.GONE);
              }
              View yearHeading = trackInfoView.findViewById(R.id.year_heading);
              View yearLine = trackInfoView.findViewById(R.id.year_line);
              TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
              if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                  if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                  if (yearText != null) {
                      yearText.setText(trackInfoYear);
                      yearText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                  if (yearLine != null) yearLine.setVisibility(View.GONE);
                  if (yearText != null) yearText.setVisibility(View.GONE);
              }
              View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
              View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
              TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                  if (shoutcastText != null) {
                      shoutcastText.setText(trackInfoShoutcast);
                      shoutcastText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                  if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                  if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
              }
              final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
              View descriptionLine = trackInfoView.findViewById(R.id.description_line);
              final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
              if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                  if (descriptionText != null) {
                      descriptionText.setText(trackInfoDescription);
                      descriptionText.setVisibility(View.VISIBLE);
                      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                      if (scrollView != null) {
                          // The scroll is posted so it runs after the new text is laid out, when
                          // the scroll range already covers it.
                          scrollView.post(new Runnable() {
                              @Override
                              public void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                      }
                  }
              }
              else {
                  if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                  if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                  if (descriptionText != null) descriptionText.setVisibility(View.GONE);
              }
              break;
          }
          case GETTING_TRACK_INFO_DIALOG_ID: {
              final AudioItem track = pendingItem;
              // Nothing to fetch, for example after a cancel. The dialog is removed in a post, not
              // from inside this callback, and unable_to_get_track_info is shown (Radio24804ErrorRunnable).
              if (track == null) {
                  if (handler != null) {
                      handler.post(new Radio24804ErrorRunnable(this));
                  }
                  return;
              }
              if (track.type.isLiveStream()) {
                  // A stream whose uri equals lastHtml is not fetched again; the dialog then shows
                  // only its title and description, since setTrackInfo treats TrackInfo2.empty()
                  // as no result.
                  if (isNewHtml(track.uri)) {
                      pendingItem = track;
                      // The stream's status goes to showTrackInfo; a page that is no status
                      // page is remembered in lastHtml.
                      final StreamInfoTask.DownloadListener2 listener = new Radio24804DownloadListener(this, track);
                      final StreamInfoTask task = new StreamInfoTask(listener);
                      trackInfoTask = task;
                      task.execute(track.uri);
                  }
                  else {
                      showTrackInfo(track, TrackInfo2.empty());
                  }
              }
              else {
                  pendingItem = track;
                  // The file's tags (artist, album, year) fill the dialog.
                  final TrackInfoListener listener = new Radio24804TrackInfoListener(this, track);
                  // Assets are opened as file descriptors under the playlist folder; tracks
                  // reached by uri go to HttpInfoTask.
                  if (track.isAsset()) {
                      final AssetInfoTask task = new AssetInfoTask(listener);
                      trackInfoTask = task;
                      try {
                          String assetName = track.uri;
                          final String folder = playlist != null ? playlist.folder : null;
                          // With folder audio and uri a.mp3 the asset name becomes audio/a.mp3; an
                          // empty or missing folder leaves the uri as is.
                          if (folder != null && !"".equals(folder)) {
                              assetName = folder + "/" + assetName;
                          }
                          task.execute(getAssets().openFd(assetName));
                      }
                      catch (IOException e) {
                          // When openFd fails, for example on a compressed asset, the dialog still
                          // shows with the track's title and description, posted so the dialogs
                          // are not changed inside this callback.
                          e.printStackTrace();
                          trackInfoTask = null;
                          pendingItem = null;
                          if (handler != null) {
                              handler.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                      setTrackInfo(track, null);
                                      trackInfoScrollY = 0;
                                      showingTrackInfo = true;
                                      showDialog(TRACK_INFO_DIALOG_ID);
                                  }
                              });
                          }
                      }
                  }
                  else {
                      final HttpInfoTask task = new HttpInfoTask(listener);
                      trackInfoTask = task;
                      task.execute(track.uri);
                  }
              }
              break;
          }
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
      return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant sets the sound for the stored index; a denial, or an empty grantResults from an
   * interrupted prompt, does nothing. The pending request is cleared in every case, including
   * codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
          case REQUEST_SET_RINGTONE: {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setSound(permissionIndex, RingtoneManager.TYPE_RINGTONE);
              }
              break;
          }
          case REQUEST_SET_NOTIFICATION: {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setSound(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          }
          case REQUEST_SET_ALARM: {
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setSound(permissionIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
          }
          default: {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
          }
      }
      permissionCode = -1;
      permissionIndex = -1;
  }

  /**
   * Coming back from the background, an expandable list is refreshed by its saved status: EXPANDED
   * expands it again, SAVED reloads it with a 24-hour maximum age, and any other status changes
   * nothing.
   */
  @Override
  protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
          AdHelper.reset();
          final PlaylistStatus ps = Radio24804_PlaylistManager.readStatus(this);
          if (ps == PlaylistStatus.EXPANDED) {
              expandPlaylist();
          }
          else if (ps == PlaylistStatus.SAVED) {
              loadPlaylist(86400000L);
          }
      }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedState) {
      super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
      super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
      retainedForConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys must match those read in onCreate. The pending track is saved so the fetch starts
   * again after recreation, and the scroll offset is read from the live view only while the dialog
   * shows; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
          outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastHtml);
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
      outState.putBoolean("StartProgressWhenActionReady", refreshing);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent unless a bind is done or under way, binds the
   * cache service, and registers the service, ringtone and playlist receivers once each through
   * LocalBroadcastManager, so only broadcasts sent inside this app reach them. onStop undoes each
   * step.
   */
  @Override
  protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, Radio24804.this, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      // The page also binds the audio cache, whose connection merges its cache file.
      if (!cacheBound) {
        // bindService returns false when binding fails, which leaves cacheBound false so the next
        // onStart tries again.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
              localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
          }
      }
      if (ringtoneReceiver == null) {
          IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          ringtoneReceiver = new SetRingtoneReceiver();
          if (ringtoneReceiver != null) {
              localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
          }
      }
      if (playlistReceiver == null) {
          IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistReceiver = new PlaylistManagerReceiver();
          if (playlistReceiver != null) {
              localBroadcastManager.registerReceiver(playlistReceiver, filter);
          }
      }
      updateControls();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * task, unbinds both services, unregisters the receivers, and stops the position loop, the
   * blinking and the refresh progress. Clearing trackTitle and seekBar makes them be looked up
   * again.
   */
  @Override
  protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Radio24804_PlaylistManager.isSavingOrExpanding(this)) {
          savePlaylist();
      }
      if (cacheTask != null) {
          cacheTask.cancel(true);
          cacheTask = null;
      }
      // serviceBinding alone also leads to an unbind, since bindService was already called and
      // that connection must be released.
      if (serviceBound || serviceBinding) {
          unbindService(playerConnection);
          serviceBound = false;
          serviceBinding = false;
      }
      if (cacheBound) {
          unbindService(cacheConnection);
          cacheBound = false;
      }
      if (audioServiceReceiver != null) {
          localBroadcastManager.unregisterReceiver(audioServiceReceiver);
          audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
          localBroadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
          localBroadcastManager.unregisterReceiver(playlistReceiver);
          playlistReceiver = null;
      }
      trackTitle = null;
      seekBar = null;
      if (timeCurrent != null) {
          timeCurrent.removeCallbacks(positionUpdater);
      }
      stopBlinking();
      stopRefreshProgress();
  }

  /**
   * A swatch color of -1 keeps the controls' background. The tint is applied again with the title
   * color either way, and -1 there makes applyTheme derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
      if (swatchColor != -1) {
          toolbarColor = swatchColor;
          LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
          if (controlsLayout != null) {
              controlsLayout.setBackgroundColor(toolbarColor);
          }
      }
      applyTheme(swatchTitleColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.audio_main);
  }

  /**
   * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive tests the action
   * and changes nothing on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the manager's results. A loaded or expanded list replaces the current one, keeps the
   * screen's repeat and shuffle modes, is synced with the service and shown; PLAYLIST_NOT_LOADED
   * falls back to expanding from resources, and an expanding error stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          final String action = intent.getAction();
          if ("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // Computed before the list is replaced, since isSameAs must compare with the old
              // list; a service with no list also counts as same, so it receives the new one.
              final boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
              final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
              final ShuffleMode shuffleMode = getPlaylistMode();
              // The loaded list gets this screen's modes: the current repeat and shuffle modes.
              // It is then synced with the service and saved back.
              Playlist loaded = Radio24804_PlaylistManager.getLastPlaylist();
              if (loaded != null) {
                  playlist = loaded;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  syncPlaylistFromService(playlist);
                  refreshList();
                  savePlaylist();
                  if (same) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }
                  hasSeekBar();
                  isTimeDisplayed();
                  updateControls();
                  if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                      startBlinking();
                  }
                  shouldAutoStart();
              }
          }
          else if ("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
              expandPlaylist();
          }
          else if ("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
              // Same steps as a loaded list, but nothing is saved here, since expandPlaylist asked
              // the manager to save after expanding. The refresh progress stops whether or not a
              // list arrived.
              final boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
              final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
              final ShuffleMode shuffleMode = getPlaylistMode();
              Playlist loaded = Radio24804_PlaylistManager.getLastPlaylist();
              if (loaded != null) {
                  playlist = loaded;
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  syncPlaylistFromService(playlist);
                  refreshList();
                  if (same) {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }
                  shouldAutoStart();
              }
              stopRefreshProgress();
          }
          else if ("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
          }
          else if ("com.mivorio.dev137436.app249763.Radio24804.PlaylistManager.broadcast.ERROR".equals(action)) {
              final String status = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
              if (status != null) {
                  // Enum.valueOf throws IllegalArgumentException for a name that is not a
                  // PlaylistStatus.
                  final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                  switch (playlistStatus) {
                      case ERROR_SAVING:
                      case ERROR_LOADING: {
                          break;
                      }
                      case ERROR_EXPANDING: {
                          stopRefreshProgress();
                          break;
                      }
                      default: {
                          break;
                      }
                  }
              }
          }
      }
  }

  /**
   * Its onReceive only calls the fixed auto-start switch, so a broadcast changes nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      shouldAutoStart();
    }
  }

  /**
   * Mirrors the service on screen, but only while the service holds this list; broadcasts arriving
   * while it holds another list are dropped. State changes switch the buttons and the blinking and
   * redraw the rows, position changes update the time, and now-playing and error texts become the
   * title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
          return;
      }
      if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
          final String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws on a missing or unknown state name.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
              // A new track is being prepared: its title and the pause button are shown, blinking
              // stops and the time goes back to 0:00.
              case Preparing: {
                  if (audioService != null) {
                      setTrackTitle(audioService.getNowPlayingText());
                  }
                  setTrackInfoVisibility(true);
                  stopBlinking();
                  if (seekBar != null) {
                      seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
              }
              // The title is cleared unless it already shows no_track.
              case Stopped: {
                  resetPosition();
                  setTrackInfoVisibility(false);
                  stopBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                      setTrackTitle("");
                  }
                  break;
              }
              // updateControls starts the position loop again.
              case Playing: {
                  hasSeekBar();
                  isTimeDisplayed();
                  updateControls();
                  setTrackInfoVisibility(true);
                  stopBlinking();
                  break;
              }
              // The play button returns and the time text blinks while paused.
              case Paused: {
                  setTrackInfoVisibility(false);
                  startBlinking();
                  break;
              }
              default: {
                  break;
              }
          }
          // The rows are redrawn after any state change so they reflect the new state.
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
      }
      else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
          // The position comes from the broadcast extra, 0 when absent.
          if (seekBar != null) {
              final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setTimeText(TimeFormatter.format(position));
          }
          else {
              isTimeDisplayed();
              final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(position));
          }
      }
      else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          showsNowPlayingText();
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. A new text that arrives while the service is stopped and
          // the title shows something other than no_track becomes empty instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
              nowPlayingText = getString(R.string.no_track);
          }
          else {
              if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
              }
          }
          setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
          final String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
          if (message != null) {
              setTrackTitle(message);
          }
      }
    }
  }

  // brings the cache states of the playlist items in line with the cached files and the player
  final class CacheSyncTask extends AsyncTask {
      /**
       * Set by the creator before execute; doInBackground reads it and its playlist, cache service
       * and audio service on the worker thread.
       */
      Radio24804 activity;

      /**
       * Brings each tracked item's cache record in line with the disk. An available item whose
       * file is gone, or whose storage is unavailable, is marked unavailable; a DOWNLOADED item
       * not marked available becomes available if its file exists, else NONE. With a connected
       * service, QUEUED items are downloaded when allowed, stale PLAYING or STREAMING items become
       * STOPPED, and the current item takes the service's state. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
          Playlist list = activity.playlist;
          boolean changed = false;
          if (list != null && activity.cacheService != null) {
              boolean allowCache = CachePolicy.isStorageAvailable();
              boolean allowDownload = CachePolicy.isDownloadAllowed();
              if (activity.audioService != null) {
                  boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                  // With another list in the service, same is false, so every PLAYING or STREAMING
                  // item becomes STOPPED and the final status step is skipped for all items.
                  AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                  int count = activity.playlist.size();
                  changed = false;
                  // The loop checks isCancelled before each item, so a cancel from onStop ends it
                  // early.
                  for (int ix = 0; ix < count && !isCancelled(); ix++) {
                      AudioItem item = activity.playlist.getItem(ix);
                      if (item == null) {
                          continue;
                      }
                      String url = item.uri;
                      boolean isCurrent = item.isSameAs(current);
                      if (activity.cacheService.isTracked(url)) {
                          CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                          if (cacheItem.available) {
                              // For example, allowCache true with the file missing leads to
                              // setAvailable false; allowCache false gives the same result even
                              // when the file exists.
                              if (!(allowCache && activity.cacheFileExists(cacheItem.fileName))) {
                                  activity.cacheService.setAvailable(url, false);
                                  changed = true;
                              }
                          }
                          else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                  activity.cacheService.setAvailable(url, true);
                              }
                              else {
                                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                              }
                              changed = true;
                          }
                          CacheItem.CacheState state = cacheItem.state;
                          if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                              if (item.isDownloadable() && !item.type.isLiveStream()) {
                                  activity.cacheService.downloadFile(item.uri);
                              }
                          }
                          else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!same || !isCurrent)) {
                              activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                          }
                      }
                      if (same && isCurrent) {
                          CacheItem.CacheState newState;
                          if (activity.audioService.isPlaying()) {
                              if (activity.audioService.isStreaming()) {
                                  newState = CacheItem.CacheState.STREAMING;
                              }
                              else {
                                  newState = CacheItem.CacheState.PLAYING;
                              }
                          }
                          else {
                              if (!activity.audioService.isPaused()) {
                                  // Neither playing nor paused: the recorded state is left as it
                                  // is.
                                  continue;
                              }
                              newState = CacheItem.CacheState.PAUSED;
                          }
                          activity.cacheService.setStatus(url, newState);
                          changed = true;
                      }
                  }
              }
              else {
                  int count = activity.playlist.size();
                  changed = false;
                  for (int ix = 0; ix < count && !isCancelled(); ix++) {
                      AudioItem item = activity.playlist.getItem(ix);
                      if (item == null) {
                          continue;
                      }
                      String url = item.uri;
                      if (activity.cacheService.isTracked(url)) {
                          CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                          if (cacheItem.available) {
                              if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                  continue;
                              }
                              activity.cacheService.setAvailable(url, false);
                          }
                          else {
                              if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                  continue;
                              }
                              if (allowCache && activity.cacheFileExists(cacheItem.fileName)) {
                                  activity.cacheService.setAvailable(url, true);
                              }
                              else {
                                  activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                              }
                          }
                          changed = true;
                      }
                  }
              }
          }
          else if (activity.playlist != null) {
              AudioCacheService cacheService = activity.cacheService;
          }
          // The flag is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
          return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread; the rows are redrawn only when something changed and the task was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
          Boolean changed = (Boolean) result;
          if (!isCancelled() && changed && activity.recycler != null) {
              RecyclerView.Adapter adapter = activity.recycler.getAdapter();
              if (adapter != null) {
                  adapter.notifyDataSetChanged();
              }
          }
      }
  }
}
