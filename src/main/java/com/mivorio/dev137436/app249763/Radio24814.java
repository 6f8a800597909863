/*
 * Drives a radio playlist screen. It builds a Playlist from resources or loads one, shows it in a
 * RecyclerView through PlaylistAdapter, and forwards play, pause, stop, skip and per-row menu
 * actions to a bound AudioService as start intents. Loading and expansion run in
 * Radio24814_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into the title, the
 * time label and the play/pause buttons. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop undoes both, so live updates only arrive between those two
 * calls. Setting a track as a ringtone, notification or alarm sound first checks write-settings
 * access and then storage permission, with pendingRequestCode and pendingRingtoneType carrying the
 * choice across the system callbacks.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so the adapter reports rows to this activity by their index.
 */
public class Radio24814 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set true in onRetainCustomNonConfigurationInstance when the activity is kept across a
   * configuration change, and cleared again in onPause.
   */
  private boolean configChanging;
  private static boolean initialized = true;
  /**
   * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
   * under StatusText so a recreated activity shows the same title, and the Stopped handling
   * compares it with no_track before clearing the title.
   */
  private String statusText;

  /**
   * Static, so every instance shares one helper; isParentReachable is its only use here.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  private int toolbarColor;
  /**
   * Stays -1 until onCreate reads the default display's rotation.
   */
  private int rotation = -1;
  /**
   * Gates both adding the Share entry to a row's context menu and acting on group 4 selections.
   */
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Gates both adding the ringtone menu entry and handling group 1 selections; while it is false,
   * neither happens. The next two flags do the same for notification and alarm sounds.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  /**
   * Playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected does
   * too when the service already holds the same playlist, so both sides then share one instance.
   */
  private Playlist playlist;
  /**
   * When true, the next updateTrackList or service connection plays row 0. onCreate resets it to
   * false.
   */
  private boolean autoPlayPending;
  /**
   * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it, and onSaveInstanceState reads
   * its scroll position.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * These strings are the text of the track-info dialog. They are saved in the instance state so a
   * recreated dialog shows the same content, and a null or empty value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. A non-null value means a fetch is pending; it is saved as
   * GettingTrackInfo, and onCreate then treats the state as restored.
   */
  AudioItem trackInfoItem;
  /**
   * Running info fetch. onDestroy cancels it, and so does cancelling the progress dialog.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI whose stream page was not a status page; isNotLastBadHtml uses it to avoid querying that
   * stream again. It is volatile so a write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Records that the refresh animation was requested before the menu item existed.
   * onCreateOptionsMenu starts the animation once the item is there.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true whenever the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  /**
   * The refresh menu item, or null while there is no menu or the entry was removed.
   */
  private MenuItem refreshItem;

  /**
   * True while the track-info dialog is meant to be on screen. OK and cancel clear it, and it is
   * saved across recreation.
   */
  boolean showingTrackInfo;
  /**
   * Whether the playlist is built by expanding resource arrays through the manager rather than
   * built straight from them.
   */
  private boolean playlistExpandable;

  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * Set in onServiceConnected, so it is null until the first connection and again after onDestroy.
   * Callers guard on null or on isPlayingThisPlaylist, which includes that check.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true when the connection arrives. bindRequested marks a bind already sent,
   * so onStart and playTrack do not bind twice while waiting; onStop unbinds if either flag is
   * set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private TextView currentTimeView;
  /**
   * Looked up only by resetProgress; onStop clears it.
   */
  private SeekBar seekBar;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService cacheService;
  /**
   * Holds the result of bindService, so a failed bind leaves it false and onStop skips the unbind.
   */
  private boolean cacheServiceBound;
  private CacheLoader cacheLoader;
  /**
   * Created in onCreate, before onStart registers the receivers with it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cached title view. onStop and playTrack clear it, and updateNowPlaying only rewrites the title
   * while it is null, so clearing it forces a fresh title.
   */
  private TextView trackTitleView;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  // whether the current time label is hidden in the current blink phase
  private boolean timeHidden = false;

  /**
   * These two keys go into the player preferences file from getPlayerPreferences. CURRENT_TRACK
   * goes into the activity's own preferences.
   */
  private static final String PLAYLIST_MODE            = "PLAYLIST_MODE";
  private static final String REPEAT_MODE              = "REPEAT_MODE";
  private static final String CURRENT_TRACK            = "currentTrack";

  /**
   * Passed to StationNames.getName when a share text falls back to the station name.
   */
  int stationIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * 50 identifies the write-settings screen result in onActivityResult. Codes 1 to 3 identify
   * storage permission requests, one for each sound type.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
  /**
   * Together these hold the pending sound request; -1 means none. They are set before any prompt
   * and cleared on denial, on cancel and after the request completes.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Stores the request, then branches on storage permission. If it is missing, it asks for it,
   * showing an explanation dialog first when the system says a rationale is due. If it is granted,
   * it maps the request code to a RingtoneManager type and starts right away. The second argument
   * is the row index from onContextItemSelected and reaches startSetRingtone as its index.
   */
  private void requestStorageAndSetSound(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads pendingRequestCode because the listener runs later. The answer arrives
                    // in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Radio24814.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  // The negative button, and any other button value, drops the pending request.
                  default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
              }
            }
        );
      } else {
        // Ask for permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // We already have permission, start the service!
      switch (requestCode) {
        case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
          startSetRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared after starting, so a later onActivityResult does not repeat the request.
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Before Android M there is no runtime write-settings check, so the result stays true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = android.provider.Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
    // false, which hides the ringtone entry and blocks setting a ringtone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones, that the device has phone service. Each failed
   * check shows a toast and returns. On success it starts SetRingtoneService with the item, the
   * playlist folder and the type; its result broadcasts reach SetRingtoneReceiver.
   */
  private void startSetRingtone(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          // Live streams are refused with a toast that names the sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Maps a RingtoneManager type to its label, for example TYPE_NOTIFICATION to notification_sound.
   * Any value other than the three types throws IllegalArgumentException, so callers pass only
   * those constants.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Coming back from the system write-settings screen, the result code is not used.
    // canWriteSettings is checked again, and only when access was granted does the stored request
    // move on to the storage step.
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        // Both halves must still be set; a cancel while the settings screen was open would have
        // cleared them.
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestStorageAndSetSound(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        // User decided not to do it
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Result of the WRITE_EXTERNAL_STORAGE permission request
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[],
      int[] grantResults) {
    // Each request code fixes the sound type, and the row index comes from pendingRingtoneType
    // stored before the prompt. An empty or denied result starts nothing.
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
    // Cleared for every request code, including codes passed to super, so a stale request never
    // survives a permission answer.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Both buttons share one listener and are told apart by the which argument. The cancel listener
   * covers back and outside taps, which fire neither button.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, buttonListener)
        .setNegativeButton(android.R.string.no, buttonListener)
        .setOnCancelListener(cancelListener);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Stores the request, then offers the system page for this package's write-settings access. The
   * answer returns to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the settings page for this app rather than the general
                // list.
                intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        }
    );
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Both start at a fixed color value and keep it until applyThemeColors replaces it.
   */
  private int iconColor = -0x20000001;
  private int tintColor = -0x20000001;

  /**
   * With spotColor -1, derives the icon color from the toolbar theme's primary color. If the theme
   * attribute does not resolve, the previous iconColor is kept. Any other value is used as given.
   * The result tints the play, pause and stop buttons and colors the title and time labels.
   * onCreate calls it with -1, and onToolbarSwatchReady calls it with the swatch's foreground
   * color.
   */
  private void applyThemeColors(int spotColor) {
    if (spotColor == -1) {
      int curToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (curToolbarTheme != 0) {
        spotColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, curToolbarTheme));
        iconColor = spotColor;
      }
    } else {
      iconColor = spotColor;
    }
    tintColor = iconColor;
    int curToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (curToolbarTheme != 0) {
      // NOTE: This color is NOT currently used for anything!
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, curToolbarTheme), iconColor);
    }

    // Each control is looked up by id and may be absent from the inflated layout, hence the null
    // checks.
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleLabel = (TextView)findViewById(R.id.track_title);
    if (trackTitleLabel != null) {
      trackTitleLabel.setTextColor(iconColor);
    }
    TextView timeLabel = (TextView)findViewById(R.id.time_current);
    if (timeLabel != null) {
      timeLabel.setTextColor(iconColor);
    }
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The controls stub has to be inflated before the buttons are looked up, and the list has to be
   * set up before saved state and playlist loading call updateTrackList or setTrackTitle.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio24814_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Replaces the stub with the radio_controls layout, which holds the play, pause and stop
      // buttons and the time and title labels.
      stub.setLayoutResource(R.layout.radio_controls);
      // The inflated controls keep the id set in radio_controls.
      stub.setInflatedId(View.NO_ID);
      View music_controls = stub.inflate();
      if (music_controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // If the stub was not found, these lookups return null and the buttons are left without click
    // handling.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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

    // Used without a null check, so audio_main must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the track-info dialog was showing or an info fetch was pending before recreation.
    // In that case the saved playlist is not reloaded as stale.
    boolean restoredState;
    if (savedInstanceState != null) {
      restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoredState;
      // These keys must match the ones written in onSaveInstanceState, including LastBad7Html.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoredState = true;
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
        // Puts the saved title back at once instead of waiting for the service.
        setTrackTitle(statusText);
      }
      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoredState = false;
    }
    Intent bootIntent = getIntent();
    // Read only on a fresh start, so recreation does not replay the launch request; -1 means no
    // track was asked for.
    if (bootIntent != null && savedInstanceState == null) {
      autoPlayTrack = bootIntent.getIntExtra("AutoPlayTrack", -1);
      bootIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // -----------------------------------------[PLAYLIST]
    boolean expanding = Radio24814_PlaylistManager.isLoadingOrExpanding(this);
    // When the manager is idle, an expandable playlist is loaded asynchronously and arrives
    // through PlaylistManagerReceiver. Otherwise the playlist is built at once from the resource
    // arrays.
    if (!expanding) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio24814_track_types, R.array.Radio24814_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean skipLoadAndReturnSavedPlaylist = showingTrackInfo || restoredState;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is passed as the maximum age of the saved
        // file.
        long oldness = 24*60*60*1000; // if older than a day, download
        if (skipLoadAndReturnSavedPlaylist) {
          // When restoring, or when track info is showing, 0 is passed as the maximum age instead.
          oldness = 0; // don't load if restoring or showing track info
        }
        loadPlaylist(oldness);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24814/radio_playlist_249763_137436_24814";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio24814_track_files, R.array.Radio24814_track_titles, R.array.Radio24814_track_descriptions, R.array.Radio24814_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // At this point a fresh activity has neither a playlist nor a connected service, so
        // getPlaybackOrder yields SEQUENTIAL.
        resourceBuilder.shuffleMode = getPlaybackOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        updateTrackList();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the playlist. Expandability is
      // only recomputed on a fresh start, because a restore already read it from the bundle.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24814_track_types, R.array.Radio24814_track_files);
      }
      if (Radio24814_PlaylistManager.isExpanding(this)) {
        // Before the menu exists, this only sets refreshProgressPending; onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
      }
    }

    // -----------------------------------------[AD]
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // The rotation is recorded only when a display is returned.
    if (display != null) {
      rotation = display.getRotation();
    }

    applyThemeColors(-1);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch, then drops the pending item and the service reference before
    // the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Receives the SetRingtoneService outcomes, registered in onStart for the RINGTONE_SET and ERROR
   * actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's outcomes, registered in onStart for LOADED, NOT_LOADED, SAVED,
   * EXPANDED and ERROR.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // resumePlaying becomes true when the service has no playlist or holds this same playlist;
        // then the loaded copy is handed to the service.
        boolean resumePlaying = false;
        if (audioService != null) {
          Playlist playingThis = audioService.getPlaylist();
          if (playingThis == null || playingThis.isSameAs(playlist)) {
            resumePlaying = true;
          }
        }
        // -----------------------------------------[PLAYLIST]
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist loadedPlaylist = Radio24814_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          // Writes the loaded playlist, now carrying the current modes, back to the file through
          // the manager.
          savePlaylist();
          if (resumePlaying) {
            // resumePlaying is only true when audioService is non-null, so this call needs no
            // separate check.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isPodcast();
          isSeekBarHidden();
          updateNowPlaying();
          // If the service is paused on this playlist, the time label starts blinking again.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isCacheUsed();
        }
      } else if ("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved copy, so the playlist is rebuilt by expanding the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as LOADED, without calling savePlaylist, because the expand request
        // already asks the manager to save afterwards.
        boolean resumePlaying = false;
        if (audioService != null) {
          Playlist playingThis = audioService.getPlaylist();
          if (playingThis == null || playingThis.isSameAs(playlist)) {
            resumePlaying = true;
          }
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist newPlaylist = Radio24814_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (resumePlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheUsed();
        }
        // Runs even when no playlist came back, so the spinner never stays on after an expansion
        // ends.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name, because valueOf throws on an unknown
        // one. Only an expansion error needs UI work: stopping the spinner.
        String status = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              // do nothing
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  // Hands the new playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds no playlist, the new one is handed over directly. If it holds one that
    // differs from the activity's playlist, the new playlist must be the same as the service's, or
    // the method returns and leaves the service alone. The service's current track is then carried
    // over, and its playback state is copied onto the new playlist before the hand-over.
    if (audioService != null && newPlaylist != null) {
      Playlist playingThis = audioService.getPlaylist();
      if (playingThis != null) {
        Playlist.ensureLoaded();
        if (!playingThis.matches(playlist)) {
          if (!playingThis.isSameAs(newPlaylist)) {
            // The service is playing some other playlist, which stays untouched.
            return;
          }
          int index = playingThis.getCurrentIndex();
          // The service's own index is trusted only if the item at that index is the service's
          // current item. For example, if index 3 holds a different item, the current item is
          // looked up in the new playlist by item, then by URI. A result of -1 leaves the new
          // playlist's index unchanged.
          if (index == -1 || !AudioItem.areSame(playingThis.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied onto the new playlist so the list rows show the
        // state of the running player.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private boolean isPlayingThisPlaylist() {
    // The gate both receivers and the play/pause button logic use: the service exists and holds a
    // playlist that isSameAs this one.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Asks the manager to read Radio24814_playlist.json, passing maxAgeMillis as an extra. The
   * outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.action.LOAD", null, this, Radio24814_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24814_playlist.json");
    loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Publishes the current playlist with setLoadedPlaylist before sending SAVE with the same file
   * name that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.action.SAVE", null, this, Radio24814_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24814_playlist.json");
    Radio24814_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The item is written only while a fetch is pending; onCreate reads a non-null item as
    // restored state.
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the dialog is showing. Otherwise no
    // TrackInfoScrollY is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Row to play once the list and the service are both ready; -1 means none. It is consumed by
   * onServiceConnected or updateTrackList, whichever gets there first.
   */
  private int autoPlayTrack = -1;

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is re-read from preferences on each start.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // Binding only when neither flag is set avoids a second bind while the first connection is
    // still on its way.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
      // The same player type value, 3, is given with every intent and assignment to the service in
      // this class.
      serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Each receiver is registered only when its field is null, and onStop nulls the fields after
      // unregistering, so start/stop cycles never register one twice.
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // onStop does not clear audioService, so on a restart this refreshes from the earlier
    // connection. On a first start it does nothing until the service connects.
    updateNowPlaying();
  }

  /**
   * Ignores every broadcast unless the service is playing this screen's playlist, so another
   * screen's player cannot change this UI.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing or unknown value makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            // Preparing shows the service's now-playing text, switches to the pause button, stops
            // any blinking and resets progress to 0:00.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop blanks the title unless it already shows no_track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            isPodcast();
            isSeekBarHidden();
            updateNowPlaying();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The list is redrawn after every state change so row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is only set when resetProgress found one. Without it, only the time label
        // shows the position.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(formatTime(seekPosition));
        } else {
          isSeekBarHidden();
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
          setCurrentTimeText(formatTime(seekPosition));
        }
      } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the player is stopped, a non-empty text is blanked
        // unless the title shows no_track, so a stop with title "X" and incoming "Y" shows "".
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
        // A player error message replaces the title.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * The connection for AudioService. Once connected, it reconciles the activity's playlist with
   * the service's and runs any pending auto play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service comes from the reference held by the binder. The checks below allow it to be
      // null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      isSeekBarHidden();
      // -----------------------------------------[PLAYLIST]
      updateNowPlaying();
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // If the service holds the same non-empty playlist, the activity adopts the service's
      // instance so both share index and state. If it holds a different non-empty one, that one is
      // left alone. If it holds none or an empty one, the activity's playlist is handed over.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSameAs(newPlaylist)) {
            playlist = newPlaylist;
            audioService.playerType = 3;
            // isCacheUsed always returns false, so this turns the service's auto play off.
            audioService.setAutoPlay(isCacheUsed());
            isCacheUsed();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheUsed());
        }
        isCacheUsed();
        // A track from the launch intent wins over autoPlayPending, and both are cleared so the
        // request runs only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * The connection for AudioCacheService. Once connected, it calls changeCache and then
   * loadAndMerge with the two file names, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.changeCache("audio_cache.dat");
      cacheService.loadAndMerge("Radio24814_cache.dat");
      isCacheUsed();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheLoader = null;
      isCacheUsed();
    }
  };

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on every stop unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Radio24814_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      // Unbinds even when only a bind was requested, because bindService with BIND_AUTO_CREATE was
      // already called.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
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

    // The cached views are dropped so later lookups go through findViewById again. Any progress
    // updates posted on the time label are removed so none run while stopped.
    trackTitleView = null;
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    seekBar = null;
    stopRefreshAnimation();
    stopBlinking();
  }

  /**
   * A background pass that checks the cache service's records against the files on disk and
   * against the player's state. It returns true when any record changed, so onPostExecute redraws
   * the list. The activity field must be set before execute, because doInBackground dereferences
   * it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio24814 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the boxed Boolean from doInBackground. A cancelled task or a missing list
      // skips the redraw.
      Boolean shouldUpdateTrackList = (Boolean)result;
      if (!isCancelled() && shouldUpdateTrackList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist radioPlaylist = activity.playlist;
      boolean result = false;
      if (radioPlaylist != null && activity.cacheService != null) {
        // Both policy answers are read once for the whole pass.
        boolean storageOk = CachePolicy.isStorageAvailable();
        boolean downloadOn = CachePolicy.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, currentTrack is an empty item, so no row counts as
          // playing.
          AudioItem currentTrack = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isPlaying = audioItem.isSameAs(currentTrack);
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // An entry marked available whose file is gone, or whose storage is unavailable,
                // is marked unavailable. A DOWNLOADED entry not yet marked available becomes
                // available if its file exists and is reset to NONE otherwise.
                if (cacheItem.available) {
                  if (!(storageOk && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setAvailable(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setAvailable(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only while downloads are allowed, and only for
                // downloadable items that are not live streams.
                if (downloadOn && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThis || !isPlaying)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current track's entry follows the player: STREAMING or PLAYING while it plays,
              // PAUSED while it is paused.
              if (playingThis && isPlaying) {
                if (activity.audioService.isPlaying()) { // bring the cache service in line with the player state
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a player, only file availability is checked. The continue statements skip
          // entries that need no change, so they do not set result.
          int size = activity.playlist.size();
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.available) {
                  if (storageOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setAvailable(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageOk && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setAvailable(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(result);
    }
  }

  private CacheSyncTask cacheTask;

  /**
   * Any broadcast it receives leads only to a call to isCacheUsed.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheUsed();
    }
  }

  /**
   * Each tick flips the time label between visible and invisible, with timeHidden tracking the
   * phase. A tick does nothing while the label has not been looked up yet.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeHidden = !timeHidden;
      }
    }
  });
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Starts the blink timer, which keeps ticking until stopBlinking.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stops only once the label is known, and forces it visible so a pause never leaves the time
   * hidden.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The seek bar is looked up lazily; with or without it, the time label shows 0:00.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            // -----------------------------------------[PLAYLIST]
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist, index 0 is sent.
            int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", currentTrack);
            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            startService(serviceIntent);
            getAnalyticsEventName();

            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case R.id.prev: {
          // If the service is playing this list, it moves to the previous track itself. Otherwise
          // only the list's selection moves and the rows redraw, without playback.
          if (isPlayingThisPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
        case R.id.next: {
          if (isPlayingThisPlaylist()) {
            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceMode.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
        case R.id.indicator_shuffle: {
          // Toggles between the two modes. For example, SEQUENTIAL becomes SHUFFLE and shows
          // audio_shuffle_is_on.
          if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
        break;
        case R.id.indicator_repeat: {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
          // counts as OFF, so the first tap selects ONE_TRACK.
          Playlist.RepeatMode latestMode = playlist != null && playlist.repeatMode != null
              ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (latestMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row index and the group id carries the action, matching the groups
    // used when the menu was built. An id of -1 goes to super.
    boolean handled = true;
    int index = item.getItemId();
    if (index == -1) {
      handled = super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        case 1: {
          // -----------------------------------------[RINGTONES]
          if (ringtoneEnabled) {
            // Write-settings access is settled first. The storage step follows, either now or from
            // onActivityResult.
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
            }
          }
        }
          break;
        case 2: {
          // -----------------------------------------[RINGTONES]
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, index);
            }
          }
        }
          break;
        case 3: {
          // -----------------------------------------[RINGTONES]
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, index);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, index);
            }
          }
        }
          break;
        case 4: {
          // -----------------------------------------[SHARE]
          Intent sendIntent = null;
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // The share text comes from describeTrack. If that is empty, it falls back to
                // listening_to with the station name.
                String shareText = describeTrack(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
        }
          break;
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Storing the item and showing the progress dialog makes onPrepareDialog start the
              // actual fetch.
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        }
          break;
        case 11: {
          // -----------------------------------------[CACHE]
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Downloads the track and plays it when done, for downloadable items that are not live
            // streams only.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Create an intent to play this index when the download completes
              int requestCode = IdGenerator.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent playbackIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
              playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
              playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24814_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
              }
              // The manager's load intent for the playlist file is wrapped in its own
              // PendingIntent and attached to the play intent as PLAYLIST_LOAD_INTENT.
              Intent loadIntent = Radio24814_PlaylistManager.createLoadIntent(
                  this, "Radio24814_playlist.json");
              playbackIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                  this, IdGenerator.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent carrying
                // the autoplay PendingIntent is sent to AudioCacheService.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null,
                      this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingIntent);
                  this.startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
          break;
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Group 12 downloads without autoplay, again only for downloadable items that are not
            // live streams.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.downloadFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
          break;
        case 13: {
          // Cancelling a download needs the bound cache service; without it nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
          break;
        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
          // -----------------------------------------[UI]
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: {
          // Pause and stop act only when the row is the current track of the playlist the service
          // holds. Both turn auto play off first.
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // -----------------------------------------[PLAYLIST]
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
          break;
        case 17: {
          if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // -----------------------------------------[PLAYLIST]
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        }
          break;
        case 18: {
          if (audioService != null && playlist != null) {
            boolean reset = false;
            // For the service's current track, both the player position and the cached progress
            // are reset. For any other row, only the cached progress is, which needs the cache
            // service. The list redraws only if something was reset.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              // -----------------------------------------[PLAYLIST]
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.resetPosition();
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUri(index), 0);
              }
              reset = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(index), 0);
              reset = true;
            }
            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
          break;
        case 19: {
          // Deletes the cached file directly through the bound service, or with a DELETE intent
          // when it is not bound.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react here. EXPANDED triggers a new expansion, and SAVED reloads
    // the file if it is older than 86,400,000 ms, one day. Other statuses do nothing.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio24814_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload if the saved playlist is older than 24 hours
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Expands the refresh item's action view if the menu item exists. Otherwise it records the
   * request for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshProgressPending = false;
    } else {
      refreshProgressPending = true;
    }
  }

  /**
   * Always clears the pending flag, so an animation requested before the menu existed will not
   * start later.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshProgressPending = false;
  }

  /**
   * Publishes an empty starting playlist with the same id, shuffle order and owner, then asks the
   * manager to expand the four resource arrays and save the result to the JSON file. The outcome
   * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
   */
  private void expandPlaylist() {
    Intent manuallyConstructedIntent = new Intent("com.mivorio.dev137436.app249763.Radio24814.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24814_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio24814/radio_playlist_249763_137436_24814";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Playlist startingPlaylist = builder.build();
    Radio24814_PlaylistManager.setLoadedPlaylist(startingPlaylist);
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24814_track_files);
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24814_track_titles);
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24814_track_descriptions);
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24814_track_types);
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24814_playlist.json");
    manuallyConstructedIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(manuallyConstructedIntent);
    startRefreshAnimation();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // -----------------------------------------[CONTEXT_MENU]
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track-info entry appears only when the row's item exists.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires phone service.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share action is pinned to the toolbar when enabled and removed from the inflated menu
    // otherwise.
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
    // The refresh item is kept only when needed, and a spinner requested earlier starts now that
    // the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        startRefreshAnimation();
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
    // result false hands the item on to super.
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String nowPlaying = "";
        // With a track loaded, the text is listening_to around the now-playing text, unless it is
        // empty or no_track, followed by a space and the URI for URL items. Without a loaded
        // track, the playlist's current item goes through describeTrack. If the text is still
        // empty, the station name is used.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                  !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentAudio = audioService.getCurrentItem();
          if (currentAudio != null && currentAudio.isUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying +=  currentAudio.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = describeTrack(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(sendIntent);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.shuffle_mode_off:
        // The shuffle entries also return false, so super sees them too.
        setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = false;
        }
        break;
      case R.id.refresh: {
        // The list position and state are saved before the expansion replaces the playlist.
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        break;
      }
      default:
        result = false;
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
   * returns -1. With a playlist, it also stores the playback state name and current index. commit
   * writes synchronously.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the saved
   * row and runs any pending auto play.
   */
  private void updateTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24814);
      recyclerView.setAdapter(listAdapter);
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      int listIndex = sharedPrefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      // A launch-intent track plays only if the service is stopped, or paused on a different
      // playlist; it is cleared either way. For example, if the service is paused on this
      // playlist, nothing plays and the request is dropped.
      if (autoPlayTrack >= 0) {
        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no pending auto play, nothing more happens, and the flag is not touched.
        if (!autoPlayPending) {
          return;
        }
        boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's, stores its name under
   * PLAYLIST_MODE and shows the message if one is given. Callers pass null to skip the toast.
   */
  private void setShuffle(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the service and on the playlist and stores its name under REPEAT_MODE. A null
   * message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Reuses a single toast so that quick successive messages replace each other.
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text; later calls only change its text.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private SharedPreferences getPlayerPreferences() {
    // One preferences file holds the shuffle and repeat settings.
    return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaybackOrder() {
    // The local starts null, so the branch always runs: the playlist's mode, else the service's,
    // else SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getDefaultRepeatMode() {
    // With no playlist yet, OFF.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Sets the playlist index first. The track comes from the adapter's row, and without one nothing
   * is sent. The service then gets this playlist and a play action with the index. Clearing
   * trackTitleView makes the following updateNowPlaying rewrite the title. If the service is not
   * bound yet, the same intent is used to bind, and updateNowPlaying is left to the connection.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // recyclerView is used without a check; onCreate always sets it.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
    if (track != null && audioService != null) {
      // -----------------------------------------[PLAYLIST]
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlaying();
    }
  }

  /**
   * Builds "title (artist, album, year)" and leaves out empty parts, then appends the URI for URL
   * items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and album
   * "B" alone gives "Song (B)". With no title the URI is used alone, and a non-empty result is
   * wrapped in listening_to.
   */
  private String describeTrack(AudioItem track) {
    String description = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          String details = title + " (";
          if (haveArtist) {
            details += artist;
            if (haveAlbum) {
              details += ", " + album;
            }
            if (haveYear) {
              details += ", " + year;
            }
          } else if (!haveAlbum) {
            if (haveYear) {
              details += year;
            }
          } else {
            details += album;
            if (haveYear) {
              details += ", " + year;
            }
          }
          title = details + ")";
        }
        if (track.isUrl()) {
          // For URL items, the URI follows the title after a space.
          description = (title.length() > 0 ? title + " " : title) + track.uri;
        } else {
          description = title;
        }
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          description = track.uri;
        }
      }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : description;
  }

  @Override
  public void onItemClick(int index) {
    // -----------------------------------------[PLAYLIST]
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  private static String getAnalyticsEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio24814_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper whether the parent is reachable, passing "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onPause() {
    // Runs on every move to the background, so the list position and the current track are stored
    // even when onStop never follows.
    super.onPause();
    savePlaylistState();
    configChanging = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the change before returning the retained object.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 keeps the current controls color. The foreground goes to
    // applyThemeColors, where -1 means deriving the color from the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void setContentView() {
    // Sets the layout that holds the controls stub, the list and the ad container.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both mark the dialog as no longer showing, so the next save does
                // not restore it.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the wait stops the fetch and removes the dialog so a fresh one is built
            // next time. With no running task, the cancel does nothing more.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each section's heading, divider and text are shown only when its value is non-empty, and
      // hidden as a group otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing or empty title shows track_has_no_title instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the previous scroll position once laid out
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
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // For live streams, the stream's status page is queried unless this URI is the one
        // remembered in lastBadHtml. In that case the dialog opens at once with empty info.
        if (item.type.isLiveStream()) {
          if (isNotLastBadHtml(item.uri)) {
            trackInfoItem = item;
            // The status goes to showTrackInfo; a page that is no status page is remembered in
            // lastBadHtml (Radio24814DownloadListener).
            StreamInfoTask.DownloadListener2 shoutcastListener = new Radio24814DownloadListener(this, item);
            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        trackInfoItem = item;
        // The file's tags fill the dialog (Radio24814TrackInfoListener).
        TrackInfoListener tagsListener = new Radio24814TrackInfoListener(this, item);
        // Assets are opened from the playlist folder plus "/" plus the URI, so folder "music" and
        // URI "a.mp3" give "music/a.mp3". A null or empty folder uses the URI alone.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(path));
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              // Posted to the handler, so the dialog swap runs after onPrepareDialog has returned.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        // Any other item is queried by its URI with an HTTP task.
        HttpInfoTask uriTask = new HttpInfoTask(tagsListener);
        trackInfoTask = uriTask;
        uriTask.execute(item.uri);
        return;
      }
      // With no item to query, the progress dialog is closed with unable_to_get_track_info
      // (Radio24814ErrorRunnable).
      if (handler != null) {
        handler.post(new Radio24814ErrorRunnable(this));
      }
    }
  }

  /**
   * Called when a stream status fetch ends. The pending task and item are cleared at once, and the
   * dialog swap is posted to the UI thread: remove the progress dialog, fill the fields, reset the
   * scroll, show the info dialog.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNotLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * With real info, the title becomes the item title, two line separators and then the song title.
   * For example, "Station" with song "Tune" puts Tune two lines below Station. The status block
   * lists online or offline, listeners, peak, maximum and bitrate. Artist, album and year are
   * always emptied, which hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // Compared by identity with the shared empty instance.
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The fetch is over: its task and item are dropped, and the dialog starts scrolled to the top.
   * Used by the tag and fallback callbacks (Radio24814TrackInfoListener, Radio24814ShowInfoRunnable).
   */
  static void clearTrackInfoViews(Radio24814 radio) {
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoScrollY = 0;
  }

  /**
   * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
   * hides.
   */
  static void refreshTrackInfoViews(Radio24814 radio) {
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
  static void prepareTrackInfoDialog(Radio24814 radio) {
    if (radio.showingTrackInfo && radio.trackInfoView != null) {
      TextView titleText = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText(radio.trackInfoTitle);
      }
    }
  }

  private boolean isNotLastBadHtml(String uri) {
    // A null URI returns false, so no status request is made for it.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(String fileName) {
    // True only with a bound cache service, a non-empty file name and an existing file at the
    // cache path.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCachePath(fileName)).exists();
  }

  private static String formatTime(int position) {
    // Converts a player position to text through TimeFormatter.
    return TimeFormatter.format(position);
  }

  private static boolean isPodcast() {
    return false;
  }

  private static boolean isSeekBarHidden() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean isCacheUsed() {
    // Always false, so setAutoPlay(isCacheUsed()) disables auto play.
    return false;
  }

  private void updateNowPlaying() {
    // Acts only when the service plays this playlist. The title is written only while the cached
    // view is null. A position of -1 shows 0:00.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Any pending update is removed before posting, so only one once-a-second chain runs.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Updates the position once a second and reposts itself only while the player is playing, so the
   * chain ends on pause or stop. It uses the seek bar when one is present, and the time label
   * otherwise.
   */
  private Runnable progressRunnable = new Runnable () {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(formatTime(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
          return;
        }
        isSeekBarHidden();
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTimeText(formatTime(seekPosition));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(this, 1000L);
        }
      }
    }
  };

  /**
   * The label is looked up lazily; the text is dropped if the layout has none.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is recorded before the view lookup, so saved state keeps the text even without a
    // title view.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean nowPlaying) {
    // The flag is true when the player is playing this playlist; it hides Play and shows Pause.
    // Playing another list still shows Play.
    boolean paused = nowPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (paused) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (paused) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
}
