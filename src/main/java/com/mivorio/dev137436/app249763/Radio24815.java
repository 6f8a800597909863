/*
 * Runs a radio playlist screen: it shows the stations in a list, plays them through a bound
 * AudioService, and tracks cached copies through a bound AudioCacheService. The playlist is built
 * directly from resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded
 * and saved by Radio24815_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the title, timer and play/pause buttons through
 * AudioServiceReceiver and a one-second progress ticker. Track info is a two-dialog flow: dialog 3
 * shows progress and starts a lookup task, and its result lands in showTrackInfo, which opens
 * dialog 2. Setting a sound passes through the write-settings screen and the storage permission,
 * with the requested action and track kept in pendingRequestCode and pendingTrackIndex between
 * those steps. Services are bound and receivers registered in onStart, and both are released in
 * onStop.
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
 * The activity is its own click listener and receives the playlist adapter's row click and
 * context-menu callbacks, so taps on rows and on the control buttons all arrive in this class.
 */
public class Radio24815 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * A single checker is shared by every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set in onCreate. All three receivers are registered and unregistered through it, so they
     * only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the swatch's primary color once onToolbarSwatchReady gets a value other than -1; it
     * paints the music controls bar.
     */
    private int toolbarColor;
    /**
     * These are looked up lazily by id and stay null until the layout has them. Only play and
     * pause take part in the visibility swap.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string, so a "no track" message is not blanked when playback stops.
     */
    private String statusText;
    /**
     * Cached views. titleView is reset to null in playTrack and onStop, which lets
     * updateNowPlaying write the title again on its next call.
     */
    private TextView titleView, timeView;
    /**
     * Looked up in resetProgress and reset to null in onStop. While it is null, progress goes only
     * to the time text.
     */
    private SeekBar seekBar;
    /**
     * Passed to StationNames.getName when a share text would otherwise be empty.
     */
    int fallbackTitleId = -1;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * -1 in this field and in pendingRequestCode means no sound-setting action is waiting. The two
     * are always set and cleared together.
     */
    private int pendingTrackIndex = -1;

    // Audio player
    private PlayerType playbackMode = PlayerType.STREAM;

    // Playlist
    protected LinearLayoutManager layoutManager;
    /**
     * Both are created in onCreate. playTrack, onClick and the receivers dereference recyclerView
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    // Info dialog
    private View trackInfoView;
    /**
     * A single toast is reused by showToast, so quick repeated toggles replace the message instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Display info
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo", and onCreate uses its presence to force a playlist load with a max age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * The stream URL whose info lookup last failed; isNewBadHtml compares against it so the same
     * URL is not fetched again. It is volatile, so a write on one thread is seen by reads on
     * others.
     */
    volatile String lastBadHtml;

    // Theme colors
    private int iconColor = -536870913;
    /**
     * Replaced in onCreate by applyToolbarColors from the theme, and again when the toolbar swatch
     * is ready.
     */
    private int accentColor = -536870913;

    // Various states
    boolean showingTrackInfo;
    /**
     * Whether the playlist must go through the playlist manager. It is computed in onCreate from
     * the track types and files arrays, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Always set to false in onCreate. When true, the service connection and refreshListAdapter
     * start track 0 and then clear it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is there.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. Only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * The refresh menu item while the menu keeps it, otherwise null.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * made before that, so onStart does not bind twice and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These capability flags gate which entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. Lookup
     * callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // Playlist
    private Playlist playlist;
    private int autoPlayTrack = -1; // set when started with an "AutoPlayTrack" extra
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader cacheLoader;
    /**
     * The phase of the paused-time blink; each BlinkTimer tick applies it and then flips it.
     */
    private boolean timeVisible = false;

    // Services
    private AudioService audioService;
    /**
     * Holds the result of bindService, so a bind that fails is tried again in the next onStart and
     * is not unbound in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Audio player state
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    /**
     * The same private preferences file holds "PLAYLIST_MODE" and "REPEAT_MODE", written by
     * setPlayOrder and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * True only when the service is bound and holds a playlist that isSameAs this one. Broadcasts,
     * the pause button and prev/next routing all depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // MivorioActivity configuration
    @Override
    protected String getActivityTitleForAnalytics() {return getString(R.string.Radio24815_activity_title);}
    @Override
    protected String getActivityTypeForAnalytics() {return "Radio";}
    @Override
    protected boolean getHandleCustomWindowColor() {return false;}
    @Override
    public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}
    @Override
    protected boolean isDetailActivity() {return false;}
    @Override
    protected boolean isParentReachable() {return parentChecker.isReachable(this, "material");}
    @Override
    protected boolean isToolbarEnabled() {return true;}
    /**
     * Overridden with an empty body, so the superclass version of this hook does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView() {setContentView(R.layout.audio_main);}

    //<editor-fold desc="Now Playing text">
    private String buildNowPlayingText(AudioItem entry) {
        String nowPlayingText = "";
        if (entry != null) {
            String trackName = entry.title;
            if (trackName != null && trackName.length() > 0) {
                nowPlayingText = trackName;
                String artist = entry.artist;
                String album = entry.album;
                String year = entry.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one tag exists. Each branch below
                // writes its first tag without a comma, so the text never starts with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // URL items also carry their address after the tags, joined by a space, so the
                // shared text includes the link.
                if (entry.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += entry.uri;
                }
            } else {
                String uri = entry.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = entry.uri;
                }
            }
        }
        // The empty result stays "" rather than being wrapped, so callers can test length() == 0
        // and substitute a station name.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }
    //</editor-fold>

    //<editor-fold desc="Set sound handling">
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Store these to check again after our activity resumes
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is required before the track is handed to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request waits for the user's "yes"; any
            // other outcome drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is read here because the listener runs later;
                                // it still holds the requestCode set above.
                                ActivityCompat.requestPermissions(Radio24815.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // A "no" or any other button clears the pending action, so a later
                                // permission or settings result does nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String alertMessage = getString(R.string.file_save_permission_request);
                showAlertWithListeners(alertMessage, okListener, cancelListener);
                return;
            }
            // With no rationale needed, the request goes straight to the system. The pending
            // fields stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission is already granted, so the action runs now; unknown codes do nothing.
        switch (requestCode) {
            case 1:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);      break;
            case 2:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3:  setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);        break;
            default: break;
        }
        // The action has been handled, so nothing is left for onActivityResult or the permission
        // callback to resume.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * On API levels where setting sounds needs WRITE_SETTINGS, this explains why and, on "yes",
     * opens the system screen for this package with request code 50. onActivityResult then resumes
     * the stored action.
     */
    private void showWriteSettingsRationale(int requestCode, int trackIndex) {
        // Store these to check again after our activity resumes
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "com.mivorio.dev137436.app249763";
                        Intent packageUri = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app alone instead
                        // of the general list.
                        packageUri.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(packageUri, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String alertMessage = getString(R.string.write_settings_permission_request);
        showAlertWithListeners(alertMessage, okListener, cancelListener);
    }
    /**
     * Both buttons use the same click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showAlertWithListeners(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio24815.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okListener)
                .setNegativeButton(android.R.string.no, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast. On success the item,
     * the playlist folder and the sound type go to SetRingtoneService, which reports back through
     * broadcasts.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem entry;
                // An out-of-range index gives null, so the error_could_not_get_selected_item toast
                // is shown.
                if (playlist.isValidIndex(trackIndex)) {
                    entry = playlist.getItem(trackIndex);
                } else {
                    entry = null;
                }
                if (entry != null) {
                    // A live stream has no fixed file to save, so it is refused with a message
                    // naming the sound type.
                    if (entry.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused only when hasTelephony is false; notification and
                    // alarm sounds are allowed on such devices.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", entry);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: type = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: type = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: type = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }
    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Before Android M the permission is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    // True if the url differs from the last one whose info page failed
    private boolean isNewBadHtml(String url) {
        // A null url returns false, so a live stream without a uri goes straight to the empty info
        // result instead of a download.
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Needs the cache service to be bound to resolve the path, and checks the file on disk. It is
     * called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }
    //</editor-fold>

    //<editor-fold desc="Show dialog">
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String shoutcastInfo;
                    final String lineSeparator = System.getProperty("line.separator");
                    // The shared empty value, passed when a stream lookup is skipped, is handled
                    // like null: the dialog shows only the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String songName = item.title;
                        // For example, title "Station" with song "Artist - Song" becomes
                        // "Station", two line breaks, then "Artist - Song". An empty song title
                        // leaves just the station name.
                        if (info.getSongTitle().length() > 0) {
                            songName = songName + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        trackInfoTitle = songName;
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online. The lines below fill the listener and
                        // bitrate strings from the info's counters, one statistic per line.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams carry no tags here, so these are blanked and onPrepareDialog hides
                    // the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog is built for a new item, so it starts at the top rather than at
                    // an old saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * The lookup is over: its task and item are dropped, and the dialog starts scrolled to the
     * top. Used by the tag and fallback callbacks (Radio24815TrackInfoListener, Radio24815ShowInfoRunnable).
     */
    void hideTrackInfoProgress() {
        currentTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }
    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides.
     */
    void updateTrackInfoViews() {
        if (trackInfoArtist == null) trackInfoArtist = "";
        if (trackInfoAlbum == null) trackInfoAlbum = "";
        if (trackInfoYear == null) trackInfoYear = "";
    }
    /**
     * Puts the title into a track info dialog that is already showing. Its other sections are
     * filled by onPrepareDialog when showDialog follows.
     */
    void applyTrackInfoShowing() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) titleText.setText(trackInfoTitle);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Preferences">
    private void setPlayOrder(Playlist.ShuffleMode playOrder, String toastMsg) {
        // Ensure everyone knows the new playOrder
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        // From here on, the local variable holds the service's playlist and hides the field of the
        // same name.
        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * The service gets the mode through its setter and the activity's list through the field. The
     * mode's name is saved as "REPEAT_MODE", and a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * Saves the first fully visible row under "listIndex", using 0 when no row is fully visible
     * (-1), plus the playback state and current index when a playlist exists. refreshListAdapter
     * later scrolls back to "listIndex".
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="UI helpers">
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while playing and only when the service plays this
        // playlist. Otherwise play is shown, so at most one of the two is visible.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setTimeText(String time) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(time);
        }
    }
    private void setTrackTitle(String trackName) {
        statusText = trackName; // save this so we reuse it on orientation changes
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(trackName);
        }
    }
    /**
     * Resets the seek bar, if found, to 0 and the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Blinks the elapsed time while paused; each timer tick flips its visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * Makes the time visible again after stopping, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Until the menu has been created, refreshItem is null. The request is then remembered in
     * progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean ready = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            ready = true;
        }
        progressPending = !ready;
    }
    /**
     * Clears progressPending as well, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }
    /**
     * Does nothing unless the service plays this playlist. The title is written only when
     * titleView has been reset, because broadcasts keep it current otherwise. Removing pending
     * ticks before posting a new one keeps a single one-second ticker running.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known, so the time shows "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressTicker);
                    timeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    //</editor-fold>

    // Connect to audio service
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceReference. serviceBound is set
            // before updateNowPlaying runs, so the UI reflects the service right away.
            Radio24815.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio24815.this.serviceBound = true;
            Radio24815.this.updateNowPlaying();

            // Blink the elapsed time while paused
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // We use whatever playlist the service is using
            if (playlist != null && audioService != null) {
                Playlist playlist = Radio24815.this.audioService.getPlaylist();
                if ((playlist == null || playlist.size() == 0)) {
                    Radio24815.this.audioService.setPlaylist(Radio24815.this.playlist);
                    Radio24815.this.audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio24815.this.playlist.isSameAs(playlist)) {
                    Radio24815.this.playlist = playlist;
                    Radio24815.this.audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }
                // If we got an auto-play index, pass it on to the service to start playing
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio24815.this.serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is switched to the "audio_cache.dat" cache, and this screen's
            // "Radio24815_cache.dat" is then loaded and merged into it.
            Radio24815.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio24815.this.cacheServiceBound = true;
            cacheService.changeCache("audio_cache.dat");
            String cacheLoaderId = "Radio24815_cache.dat";
            cacheService.loadAndMerge(cacheLoaderId);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio24815.this.cacheLoader = null;
        }

    };
    /**
     * Each tick applies timeVisible and then inverts it, so the time view alternates between
     * visible and invisible while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio24815.this.timeView != null) {
                int vis;
                if (Radio24815.this.timeVisible) vis = View.VISIBLE;
                else vis = View.INVISIBLE;
                Radio24815.this.timeView.setVisibility(vis);
                Radio24815.this.timeVisible = !Radio24815.this.timeVisible;
            }
        }
    });
    /**
     * Refreshes the position every 1000 ms and posts itself again only while the service is
     * playing, so the loop ends when playback stops. It posts on the seek bar when that exists,
     * otherwise on the time view.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio24815.this.audioService != null) {
                // Update the seek bar and the elapsed time
                if (Radio24815.this.seekBar != null) {
                    int position = Radio24815.this.audioService.getPosition();
                    if (position != -1) {
                        Radio24815.this.seekBar.setProgress(position);
                        String progress = TimeFormatter.format(position);
                        Radio24815.this.setTimeText(progress);
                    } else {
                        // A position of -1 is passed to the seek bar unchanged while the time text
                        // shows "0:00".
                        Radio24815.this.seekBar.setProgress(position);
                        Radio24815.this.setTimeText("0:00");
                    }
                    // Start a new tick if the player is still playing
                    if (Radio24815.this.audioService.isPlaying()) {
                        Radio24815.this.seekBar.postDelayed(Radio24815.this.progressTicker, 1000L);
                    }
                } else {
                    // Set elapsed progress text view
                    int position = Radio24815.this.audioService.getPosition();
                    if (position != -1) {
                        String progress = TimeFormatter.format(position);
                        Radio24815.this.setTimeText(progress);
                    } else {
                        Radio24815.this.setTimeText("0:00");
                    }
                    // Start a new tick if the player is still playing
                    if (Radio24815.this.audioService.isPlaying()) {
                        Radio24815.this.timeView.postDelayed(Radio24815.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, for example the -1 an adapter reports for a row that is
        // no longer bound.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem entry = playlist.getItem(position);
            if (entry != null) {
                menu.setHeaderTitle(entry.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Now it's safe to look for viewer toolbar and swatch
        setToolbarTitle(R.string.Radio24815_activity_title);

        // The controls stub is turned into radio_controls. NO_ID lets the inflated root keep the
        // id from its own layout. If inflation returns nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Player and playlist controls
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list's size does not change with its content, so RecyclerView can skip relayout when
        // items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needLoad = false;
        // Restores the track info dialog and any pending lookup. A pending item sets needLoad,
        // which makes the playlist load below pass a max age of 0.
        if (savedInstanceState != null) {

            // Info window and track info lookup
            boolean showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) needLoad = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the UI as we want
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When no manager load is running, an expandable playlist is requested from the manager
        // with a max age of 86400000 ms (24 × 60 × 60 × 1000, one day); 0 is passed instead while
        // track info is showing or pending. A static playlist is built directly from the four
        // resource arrays.
        if (!Radio24815_PlaylistManager.isLoading(this)) {
            // Start a manager and go get the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio24815_track_types,
                    R.array.Radio24815_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000L;
                boolean manualLoad = showingTrackInfo || needLoad;
                if (manualLoad) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // Static array, no expansion required
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // id is assigned again on the resource builder below, and that later value, the
                // class name, is the one built.
                builder.id = "Radio24815/radio_playlist_249763_137436_24815";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio24815_track_files,
                        R.array.Radio24815_track_titles,
                        R.array.Radio24815_track_descriptions,
                        R.array.Radio24815_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                // Repeat starts OFF. Play order comes from getPlayOrder, which falls back to
                // SEQUENTIAL while no playlist or service exists yet.
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio24815_track_types,
                        R.array.Radio24815_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Radio24815_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Get track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes dialog 3, so
                // the next request builds it again and runs onPrepareDialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resume setting ringtone (if any)
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear pending permission
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v == null)return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Start or resume
            if (audioService != null) {
                // The service is given this playlist on every play, so play always starts this
                // screen's list even if the service held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                // With no playlist, index 0 is sent.
                if (playlist != null) index = playlist.getCurrentIndex();
                startIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
                startIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Nothing is playing from this list, so only the highlighted row moves;
                // notifyDataSetChanged redraws the indicators.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                Playlist.AdvanceMode advanceMode = Playlist.AdvanceMode.MANUAL;
                playlist.next(advanceMode);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF. Each tap advances OFF → ONE_TRACK →
            // ALL_TRACKS → OFF and toasts the new mode.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int itemId = item.getItemId(); // track index set in onCreateItemContextMenu()
        if (itemId != -1) {
            final Intent startIntent;
            int groupId = item.getGroupId();
            if (groupId== 6) {
                // Track info, looked up when the progress dialog is prepared
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(itemId);
                    if (entry != null) {
                        entry.type.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog for
                        // dialog 3 reads it to start the lookup.
                        trackInfoItem = entry;
                        showDialog(3);
                    }
                }
            } else {
                if (groupId == 1) {
                    // Ringtone
                    if (canSetRingtone) {
                        // Writing system settings is checked first; only then does
                        // setRingtoneWithPermission check the storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            showWriteSettingsRationale(1, itemId);
                        }
                    }
                } else {
                    if (groupId == 2) {
                        // Notification
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                            } else {
                                showWriteSettingsRationale(2, itemId);
                            }
                        }
                    } else if (groupId == 3) {
                        // Alarm
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                            } else {
                                showWriteSettingsRationale(3, itemId);
                            }
                        }
                    } else if (groupId ==  4) {
                        // Share
                        if (canShareTrack) {
                            intent = null;
                            String nowPlayingText = "";
                            if (playlist != null) {
                                AudioItem entry = playlist.getItem(itemId);
                                if (entry != null) {
                                    // An item whose title and uri are both empty yields an empty
                                    // text, so the station name from fallbackTitleId is used
                                    // instead.
                                    nowPlayingText = buildNowPlayingText(entry);
                                    if (nowPlayingText.length() == 0) {
                                        String title = StationNames.getName(this, fallbackTitleId);
                                        nowPlayingText = getString(R.string.listening_to, title);
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(Radio24815.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Radio24815.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return handled;
                            }
                        }
                    } else if (groupId == 11) {
                        // Download and play
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                // Only downloadable items that are not live streams can be
                                // downloaded.
                                boolean downloadable = entry.isDownloadable() && !entry.type.isLiveStream();
                                if (downloadable) {
                                    // The play intent carries the track index, the player type,
                                    // the playlist id and manager prefix, the title when present,
                                    // and a pending intent that reloads
                                    // "Radio24815_playlist.json". It is wrapped in a PendingIntent
                                    // that runs once the download finishes.
                                    int uniqueId = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String entryTitle = entry.title;
                                    Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24815_PlaylistManager.getPrefix());
                                    if (entryTitle != null && !entryTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", entryTitle);
                                    }
                                    Intent loadIntent = Radio24815_PlaylistManager.createLoadIntent(this, "Radio24815_playlist.json");
                                    // Each PendingIntent gets its own IdGenerator request code, so
                                    // a later request with an equal intent does not reuse and
                                    // overwrite an earlier one.
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent startPendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                                    if (startPendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.download(entry.uri, false, true, startPendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", entry.uri);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", startPendingIntent);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return handled;
                                    }
                                }
                            }
                        }
                    } else if (groupId == 12) {
                        // Download
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                boolean downloadable = entry.isDownloadable() && !entry.type.isLiveStream();
                                if (downloadable) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(entry.uri);
                                    } else {
                                        intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", entry.uri);
                                        intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                    return handled;
                                }
                            }
                        }
                    } else if (groupId == 13) {
                        // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                cacheService.cancelDownload(entry.uri);
                            }
                        }
                    } else if (groupId == 14 || groupId == 15) {
                        // Play
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else if (groupId == 16) {
                        // Pause the track now playing
                        if (audioService != null) {
                            // Pause acts only when the service plays this playlist and the chosen
                            // row is its current track.
                            boolean nowPlaying = playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (nowPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    } else if (groupId == 17) {
                        // Stop the track now playing
                        if (audioService != null) {
                            boolean nowPlaying = playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (nowPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                    } else if (groupId == 18) {
                        // Clear the saved progress
                        if (audioService != null && playlist != null) {
                            boolean clearedProgress = false;
                            boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId);
                            if (nowPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.resetPosition();
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(itemId), 0);
                                }
                                clearedProgress = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                                clearedProgress = true;
                            }
                            if (clearedProgress) {
                                // Trigger a refresh of the indicators
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (groupId == 19) {
                        // Delete from cache
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                // Deletion goes through the bound cache service, or through an
                                // AudioCacheService intent with the DELETE action while unbound.
                                if (cacheService != null) {
                                    cacheService.deleteCache(entry.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", entry.uri);
                                    startService(intent);
                                }
                                return handled;
                            }
                        }
                    } else {
                        handled = super.onContextItemSelected(item);
                    }
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Progress show
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                // startAnimation when action ready
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed ad load, the content ad slot is loaded again.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // This menu entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text comes first from the service's now-playing text, skipping the
                // no_track placeholder, plus the current item's URL. Without a service track, the
                // playlist's current item is used. If both are empty, the station name is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    // Append the url of the current item
                    AudioItem entry = audioService.getCurrentItem();
                    if (entry != null) {
                        if (entry.isUrl()) {
                            if (nowPlayingText.length() > 0) nowPlayingText += " ";
                            nowPlayingText += entry.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem entry = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(entry);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    String title = StationNames.getName(Radio24815.this, fallbackTitleId);
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list scrolls back
                // to it in refreshListAdapter.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle entries, so the superclass also receives the
                // item after the order is changed.
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback index are saved on every pause, ready for the next
        // refreshListAdapter.
        saveListState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String songName = trackInfoTitle;
                    if (songName == null || songName.length() <= 0 ){
                        songName = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(songName);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scrolling
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted on the scroll view, so it runs after this call
                            // returns and the new text has been applied, instead of while the
                            // dialog is still being prepared.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // Get track info
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // For a stream whose URL has not already failed, StreamInfoTask fetches its
                    // status page. A URL that failed before goes straight to showTrackInfo with
                    // the empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            // The status goes to showTrackInfo; a page that is no status page
                            // is remembered in lastBadHtml (Radio24815DownloadListener).
                            StreamInfoTask.DownloadListener2 listener = new Radio24815DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The file's tags fill the dialog (Radio24815TrackInfoListener).
                        TrackInfoListener listener = new Radio24815TrackInfoListener(this, item);
                        // An asset is opened from the playlist folder. For example, folder "music"
                        // and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // "a.mp3". Other items are read over HTTP by HttpInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask asyncInfo = new AssetInfoTask(listener);
                            currentTask = asyncInfo;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                asyncInfo.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask asyncInfo = new HttpInfoTask(listener);
                            currentTask = asyncInfo;
                            asyncInfo.execute(item.uri);
                        }
                    }
                } else {
                    // Reached when dialog 3 is prepared without an item, for example after
                    // recreation. Removing it keeps a progress dialog from staying up with nothing
                    // to wait for, and unable_to_get_track_info is shown (Radio24815ErrorRunnable).
                    if (handler != null) {
                        handler.post(new Radio24815ErrorRunnable(this));
                    }
                }
                break;
            default: break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending permission
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24815_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this,
                    AudioService.class);
            int playerType = 3;
            startIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", playerType);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound; that result is kept so
            // onStop does not unbind a connection that was never made.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Setup broadcast receiver for local broadcasts only
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Setup broadcast receiver for local broadcasts only
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Setup broadcast receiver for local broadcasts only
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        updateNowPlaying();
    }
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio24815_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        if (timeView != null) {
            // The ticker is removed from the time view's queue so it does not keep running after
            // the screen stops.
            timeView.removeCallbacks(progressTicker);
        }
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorText) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout playlistControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playlistControls != null) {
                playlistControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(colorText);
    }

    //<editor-fold desc="User set colors">
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            // Take the icon color from the toolbar theme
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        accentColor = this.iconColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId), this.iconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Playlist control">
    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads "Radio24815_playlist.json", subject to the given max age, and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.LOAD", null, this, Radio24815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24815_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.SAVE", null, this, Radio24815_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24815_playlist.json");
        // The list is set on the manager before the service starts; it travels through that static
        // setter, not as an intent extra.
        Radio24815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void expandPlaylist() {
        // A fresh, empty playlist with this screen's settings is handed to the manager along with
        // the four resource array ids. It is saved to the same file after expanding. The spinner
        // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24815_PlaylistManager.class);
        boolean saveAfterExpanding = true;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24815/radio_playlist_249763_137436_24815";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The later id assignment wins, so the expanded list is identified by the class name.
        builder.id = this.getClass().getName();
        Radio24815_PlaylistManager.setCurrentPlaylist(builder.build());
        // Pass in the resource ids
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24815_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24815_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24815_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24815_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24815_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls back to the
     * saved "listIndex" and runs a pending auto-play. Because && binds tighter than ||, playback
     * starts when the service is stopped, or when it is paused on another playlist.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio24815));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Restores scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play index is consumed whether or not playback started, so a later
                // refresh does not play it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }
    private void playTrack(int index) {
        // The index is set on the playlist even when nothing plays, so the list highlights the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service is told to play only when the adapter has an item at that index and the
        // service is bound.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Resetting titleView makes updateNowPlaying write the new title.
            titleView = null;
            // If the connection has not completed yet, binding is requested with the play intent
            // and the UI update is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }
    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's list matches this activity's current one, no index mapping is
                // needed. If it is neither that list nor the same as the new one, the service
                // keeps its own list. Otherwise the service's current track is located in the new
                // list, first as an item and then by uri. For example, a track at index 4 that now
                // sits at index 2 becomes index 2.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service is playing.
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the indicators in the
                // list stay correct.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Receivers">
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Broadcasts about other playlists are dropped, so this screen never shows another
            // list's progress.
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts when the service is not playing our playlist
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // A new track is starting: the title is shown, the pause button appears,
                    // blinking stops and progress resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, except when it shows the no_track message,
                        // which stays visible.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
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
                // Row indicators follow the playback state, so every state change redraws the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. While stopped, any other title is
                // blanked instead, unless the current status already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null ) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String progress = TimeFormatter.format(position);
                    setTimeText(progress);
                } else {
                    // Set elapsed progress text view
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    String progress = TimeFormatter.format(position);
                    setTimeText(progress);
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                // Errors replace the title text; a broadcast without a message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }

    }
    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED both replace this activity's
     * playlist with the manager's copy. Repeat is kept from the old list, play order comes from
     * getPlayOrder(). The new playlist is then synced to the service and the list is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Computed before the playlist field is replaced, so it checks whether the service
                // held nothing or the old list.
                boolean useAsPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    useAsPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(Radio24815.this.playlist);
                }

                // Repeat and play order are read before the replacement, so the user's settings
                // carry over to the loaded list.
                Playlist.RepeatMode repeatMode = Radio24815.this.playlist != null ? Radio24815.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist playlist = Radio24815_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio24815.this.playlist = playlist;
                    Radio24815.this.playlist.repeatMode = repeatMode;
                    Radio24815.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Radio24815.this.playlist);

                    refreshListAdapter();

                    // The loaded list is saved again right away. The EXPANDED branch does not
                    // save, because the expand request already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (useAsPlaylist) {
                        audioService.setPlaylist(Radio24815.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // Blinking resumes if the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist()) {
                        boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            startBlinking();
                        }
                    }

                }
            } else if ("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                boolean useAsPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    useAsPlaylist = servicePlaylist == null || servicePlaylist.isSameAs(Radio24815.this.playlist);
                }
                Playlist.RepeatMode repeatMode = Radio24815.this.playlist != null ? Radio24815.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist playlist = Radio24815_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio24815.this.playlist = playlist;
                    Radio24815.this.playlist.repeatMode = repeatMode;
                    Radio24815.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Radio24815.this.playlist);

                    refreshListAdapter();

                    if (useAsPlaylist) {
                        audioService.setPlaylist(Radio24815.this.playlist);
                        audioService.playerType = 3;
                    }

                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

                // Nothing to do

            } else if ("com.mivorio.dev137436.app249763.Radio24815.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

                // The failure kind is sent as an enum name; a broadcast without one is ignored,
                // and only an expansion failure needs the spinner stopped.
                String status = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus playlistStatus = PlaylistStatus
                        .valueOf(status);
                switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    case ERROR_SAVING:
                        break;

                    default:
                        break;
                }

            }
        }

    }
    //</editor-fold>

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Radio24815 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as the current
                    // one, so an entry counts as current only if it matches that empty item.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrent = entry.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // A file that is gone, or storage that is unavailable, makes
                                    // the cached copy count as unavailable.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item is downloaded only when policy allows it and the
                                // item is a downloadable non-stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(entry.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark comes from the player, STREAMING or PLAYING
                            // while it plays and PAUSED while paused; a stopped player leaves the
                            // mark unchanged.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled. Items that need
                    // no change continue early, so changed stays false for them.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
