/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, which it sends play, pause, stop, next and previous intents. If the playlist is
 * not expandable, it is built straight from resource arrays. Otherwise Radio24819_PlaylistManager
 * loads, expands and saves it, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, which replaces the playlist and passes it on to the service.
 * AudioServiceReceiver updates the title, time text and play/pause buttons from the service's
 * broadcasts, and a bound AudioCacheService handles downloads, cache deletion and cancellation
 * from the item context menu. Per-item track info is fetched in the background into a dialog, and
 * ringtone setting first goes through write-settings and storage permission steps. The services
 * are bound and the receivers registered in onStart, and all of them are released in onStop.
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

public class Radio24819 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. It is separate
     * from the activity's own getPreferences file, which keeps the list index, player state and
     * current track.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app249763.AudioActivity";
    /**
     * File name given to the playlist manager for load, save and expand, and for the load intent
     * embedded in a download-and-play request.
     */
    private static final String PLAYLIST_FILENAME = "Radio24819_playlist.json";
    private static final String PLAYLIST_NAME = "Radio24819/radio_playlist_249763_137436_24819";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms. It is passed as the max-age extra when loading from
     * onCreate and onRestart; onCreate passes 0 instead while a track-info dialog is showing or
     * pending.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    /**
     * Set on the service and put into play intents each time this activity hands the service its
     * playlist, so the service sees the same player type from every entry point.
     */
    private static final int AUDIO_PLAYER_TYPE = 3;

    /**
     * Local broadcasts from the audio service. onStart registers AudioServiceReceiver for these
     * five actions.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR_OCCURRED = "com.mivorio.dev137436.app249763.broadcast.ERROR";

    /**
     * Extras read from service broadcasts or put on service and cache intents. The track index on
     * a play intent is a playlist position.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev137436.app249763.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app249763.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app249763.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app249763.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app249763.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev137436.app249763.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app249763.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app249763.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT";

    /**
     * START is only used to bind the audio service. PLAY is wrapped in a PendingIntent for
     * download-and-play. The cache actions are used when the cache service is not bound yet, so
     * the request still reaches it through startService.
     */
    private static final String ACTION_AUDIO_START = "com.mivorio.dev137436.app249763.audio.action.START";
    private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev137436.app249763.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev137436.app249763.AudioCache.action.DELETE";

    /**
     * Commands sent to Radio24819_PlaylistManager and the broadcasts it answers with;
     * PlaylistManagerReceiver handles the five broadcast actions.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app249763.Radio24819.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts from SetRingtoneService, for which onStart registers SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR";

    /**
     * Keys in the activity's private preferences, written by savePlaybackState. refreshList reads
     * the list index back to restore the scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Keys in the PREFERENCES_NAME file; each mode is stored by its enum constant name.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the track-info dialog state, so the dialog or the progress lookup comes back
     * after recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Holds refreshProgressRunning across recreation; onCreateOptionsMenu uses the restored flag
     * to show the spinner again.
     */
    private static final String KEY_REFRESH_VISIBLE = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Launch-intent extras, read in onCreate only when there is no saved state.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Context-menu group ids. onContextItemSelected switches on the group, and the menu item id
     * carries the playlist position.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_CACHING = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_RESUME = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_RELOAD = 18;
    private static final int MENU_CONTEXT_DELETE_CACHE = 19;

    /**
     * The first three codes are both the runtime storage permission request codes and the
     * ringtone-type selectors in requestRingtone and onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_RINGTONE = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM_RINGTONE = 3;
    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult matches
     * on it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is set by cacheConnection once connected. cacheStarted records that bindService
     * was called, so onStop knows to unbind.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop. Its activity field must be set before it is executed.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. It is saved in the Bundle and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. An empty or null value hides that section; every one
     * of them is saved in the Bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up. While it is non-null a lookup counts as pending, and it
     * is saved as a Parcelable so the progress dialog restarts the lookup after recreation.
     */
    AudioItem pendingItem;
    /**
     * Background task doing the current lookup. The progress dialog's cancel and onDestroy cancel
     * it; showTrackInfo drops it when the result arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with a live stream's URI in differsFromLastBad. When they are equal,
     * onPrepareDialog shows empty info instead of querying again. It is volatile so a write from
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than from static resources. It
     * decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays from position 0 and then clears it.
     */
    private boolean resumePending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has no refresh action. refreshProgressRunning is
     * true when a spinner was wanted before this item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressRunning;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. It may become the very object the service holds (see
     * playerConnection), so mode changes on it reach the service too.
     */
    private Playlist playlist;
    private CacheLoader pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Passed as -1 to StationNames.getName when the share text falls back to the station name.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission: the request code picks the ringtone type and the
     * index is the playlist position. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colours, used until applyToolbarTheme computes them from the theme or the toolbar
     * swatch.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. serviceStarted records a bindService call, so
     * onStart does not bind twice and onStop unbinds once.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Current phase of the paused-time blink, flipped on each blinkController tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, and dialogs can be shown from lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launch intent to play once the playlist and service are both ready;
     * -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Called on return from the system write-settings screen. If the permission is now held, it
     * resumes the pending ringtone request, for example code 2 at index 5 becomes
     * requestRingtone(2, 5). If it is not held, the pending request is forgotten.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (!canWriteSettings()) {
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                } else {
                    if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
                        requestRingtone(permissionRequestCode, permissionRequestIndex);
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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

    /**
     * Asks the shared helper whether the "material" parent activity can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Dispatches taps on the player controls by view id. Play, pause and stop do nothing until the
     * service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        final int id = v.getId();
        // The activity's playlist is handed to the service before each play, so the service plays
        // this list. The index is the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // If the service already holds this playlist, it moves and plays the previous track.
            // Otherwise only the local current index moves, the list is redrawn, and nothing
            // starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Same split as previous. Next uses MANUAL advance, so repeat handling does not
                // apply to a user skip.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes: anything other than SEQUENTIAL is switched
            // back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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


    /**
     * The item id is the playlist position and the group id picks the action. An id of -1 is
     * passed to the superclass. Cases that end in break fall to the final return true, so a
     * disabled action still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
        // Only stores the item and opens the progress dialog. onPrepareDialog starts the actual
        // lookup when the dialog is prepared.
        case MENU_CONTEXT_TRACK_INFO: {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    ai.type.isLiveStream();
                    pendingItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // If system settings can be written, the ringtone is set (after the storage check) at
        // once; otherwise the write-settings permission is asked first and onActivityResult
        // resumes the request. The request code also picks the ringtone type.
        case MENU_CONTEXT_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_EXTERNAL_STORAGE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE, position);
                }
                return true;
            }
            break;

        case MENU_CONTEXT_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_RINGTONE, position);
                }
                return true;
            }
            break;

        case MENU_CONTEXT_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtone(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_RINGTONE, position);
                }
                return true;
            }
            break;

        // Shares the item's "listening to" text. If the item has neither title nor URI, the text
        // falls back to the station name.
        case MENU_CONTEXT_SHARE:
            if (shareEnabled) {
                Intent send;

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    send = null;

                } else {
                    AudioItem ai = playlist.getItem(position);

                    if (ai == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        send = null;

                    } else {
                        String text = buildNowPlayingText(ai);

                        if (text.length() == 0) {
                            String name = StationNames.getName(this, themeColor);
                            text = getString(R.string.listening_to, name);
                        }

                        send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }

                if (send != null) {
                    startActivity(send);
                    return true;
                }
            }
            break;

        // Only for downloadable, non-live items. A play intent for this position is wrapped in a
        // PendingIntent and given to the cache service as the autoplay intent, together with a
        // second PendingIntent that reloads this playlist.
        case MENU_CONTEXT_DOWNLOAD_AND_PLAY: {
            if (playlist == null) return true;
            AudioItem ai = playlist.getItem(position);
            if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) return true;
            // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents with
            // the same code and equal intents would be shared, so a later request would overwrite
            // an earlier one.
            int requestCode = IdGenerator.next();
            Playlist thisPlaylist = this.playlist;
            final String description = ai.title;
            Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
            if (thisPlaylist != null) {
                playIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
            }
            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio24819_PlaylistManager.getActionPrefix());
            if (description != null && !description.isEmpty()) {
                playIntent.putExtra(EXTRA_TITLE, description);
            }
            Intent loadIntent = Radio24819_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (resultIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // A bound cache service takes the request directly. Otherwise the same request is sent
            // through startService with the URI and autoplay extras.
            if (audioCacheService != null) {
                audioCacheService.download(ai.uri, false, true, resultIntent);
            } else {
                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, ai.uri);
                intent.putExtra(EXTRA_AUTOPLAY, true);
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, resultIntent);
                startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // Download without autoplay, under the same downloadable and non-live checks; it goes
        // through the unbound path when the cache service is not connected.
        case MENU_CONTEXT_DOWNLOAD: {
            if (playlist == null) return true;
            AudioItem ai = playlist.getItem(position);
            if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) return true;
            if (audioCacheService != null) {
                audioCacheService.downloadFile(ai.uri);
                return true;
            }
            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_FROM_URI, ai.uri);
            intent.putExtra(EXTRA_AUTOPLAY, false);
            startService(intent);
            return true;
        }

        // Cancelling needs the bound cache service; without it the selection is ignored.
        case MENU_CONTEXT_CANCEL_CACHING: {
            if (playlist != null && audioCacheService != null) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    audioCacheService.cancelDownload(ai.uri);
                }
            }
            return true;
        }

        // Play and resume both go through playTrack, which makes the position current and sends
        // the service a play intent.
        case MENU_CONTEXT_PLAY:
        case MENU_CONTEXT_RESUME:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pauses only when the service is playing this playlist and the position is its current
        // item. Otherwise the switch ends in break and nothing is sent.
        case MENU_CONTEXT_PAUSE:
            if (audioService != null && playlist != null) {
                // Pause if this item is the current one
                boolean itsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (itsPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            }
            break;

        case MENU_CONTEXT_STOP:
            if (audioService != null && playlist != null) {
                // Stop if this item is the current one
                boolean stopIt;
                boolean itsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (itsPlaylist) {
                    stopIt = playlist.isCurrentIndex(position);
                } else {
                    stopIt = false;
                }
                if (stopIt) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
            }
            break;

        // Sets the cached progress for the item back to 0. If the item is the current one in the
        // service, its playback position is reset too. The list is redrawn only when something
        // changed and an adapter exists.
        case MENU_CONTEXT_RELOAD: {
            if (audioService == null || playlist == null) return true;
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = AUDIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                audioService.resetPosition();
                if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                }
                changed = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getUri(position), 0);
                changed = true;
            }
            if (!changed) break;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) break;
            adapter.notifyDataSetChanged();
            return true;
        }

        // Deletes the cached file, directly when the cache service is bound, otherwise through a
        // DELETE intent carrying the URI.
        case MENU_CONTEXT_DELETE_CACHE: {
            if (playlist == null) return true;
            AudioItem ai = playlist.getItem(position);
            if (ai == null) return true;
            if (audioCacheService != null) {
                audioCacheService.deleteCache(ai.uri);
                return true;
            }
            Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_FROM_URI, ai.uri);
            startService(intent);
            return true;
        }

        default:
            return super.onContextItemSelected(item);
        }

        // Reached by the cases that end in break.
        return true;
    }

    /**
     * Inflates the controls and the list, restores the dialog and refresh state, reads the launch
     * extras, then gets the playlist either by asking the manager or by building it from
     * resources. Services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24819_activity_title);

        // The controls layout is inflated into the music_controls stub. If inflation returns no
        // view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of having it replaced.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up; a button missing from the layout stays null
        // and gets no listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while the track info dialog is shown or being prepared
        boolean trackInfoPending;

        // On recreation, the dialog texts, status line and refresh state come back from the
        // Bundle. A saved status text is put back on the title view at once.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

            // A saved pending item means a lookup was in progress, which counts as track info
            // pending even when the dialog was not yet showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressRunning = savedInstanceState.getBoolean(KEY_REFRESH_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not autoplay the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        resumePending = false;

        // When the manager is idle, the playlist is requested now. While it is loading or
        // expanding, its result arrives later through PlaylistManagerReceiver, which is registered
        // in onStart.
        if (!Radio24819_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24819_track_types, R.array.Radio24819_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // Max age is one day normally. While the track-info dialog is showing or pending,
                // 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);

            } else {

                // Build the playlist now as it is static
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio24819_track_files, R.array.Radio24819_track_titles, R.array.Radio24819_track_descriptions, R.array.Radio24819_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {

            // On a fresh start while the manager is busy, whether the playlist is expandable is
            // still worked out so the refresh action appears.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24819_track_types, R.array.Radio24819_track_files);
            }

            // Expansion already under way shows the spinner; if the menu does not exist yet,
            // showRefreshProgress records that it is needed.
            if (Radio24819_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the icon colour from the theme; onToolbarSwatchReady
        // later calls it again with a real colour.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The track-info view is kept in a field so onPrepareDialog
     * and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // restore a dialog the user closed.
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
                    })
                    .create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so
            // the next showDialog builds a fresh one. With no running task, cancel changes nothing
            // here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingItem = null;
                        Radio24819.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;

        default:
            break;

        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share as an always-shown action or removes it, and keeps
     * refresh only when a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner that was requested before the menu existed (refreshProgressRunning) is shown
        // now that the item can be expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressRunning) {
                showRefreshProgress();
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

    /**
     * Cancels any running lookup and drops the service reference. The unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Cases that return true are handled here, and the rest fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        // Saves the scroll position and player state first, then asks the manager to expand the
        // playlist again and shows the spinner.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;

        // The shuffle and repeat menu choices set the mode without a toast. The shuffle cases then
        // also fall through to the superclass.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;
        }

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                return true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                return true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                return true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return true;

        // Prefers the service's now-playing text while it has a track. Otherwise it uses the
        // playlist's current item, and last of all the station name.
        case R.id.share:
            String msg = "";

            AudioItem current;
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no-track placeholder is never shared. For a URL item the URI is appended,
                // e.g. text "Song" gives listening_to("Song") followed by a space and the URI.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                current = audioService.getCurrentItem();
                if (current != null && current.isUrl()) {
                    if (msg.length() > 0) msg += " ";
                    msg += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                current = playlist.getCurrentItem();
                msg = buildNowPlayingText(current);
            }

            if (msg.length() == 0) {
                String name = StationNames.getName(this, themeColor);
                msg = getString(R.string.listening_to, name);
            }

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(send);

            return true;

        default:
            break;
        }

        // Whatever the superclass returns is passed on as the result.
        boolean handled = super.onOptionsItemSelected(item);

        if (!handled) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and player state on every pause, and clears the configuration-change
     * flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Fills the track-info dialog from the track fields, or starts the lookup for the progress
     * dialog. The lookup runs here, so it restarts on its own when a recreated activity shows the
     * progress dialog again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackTitle = this.trackTitle;
                // An empty title shows the no-title text. Every other section, with its heading
                // and divider, is hidden when its text is null or empty.
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = getString(R.string.track_has_no_title);
                }
                titleText.setText(trackTitle);
            }

            View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
            View line = (View) trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            heading = (View) trackInfoView.findViewById(R.id.album_heading);
            line = (View) trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            heading = (View) trackInfoView.findViewById(R.id.year_heading);
            line = (View) trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
            line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            heading = (View) trackInfoView.findViewById(R.id.description_heading);
            line = (View) trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll offset is applied in a posted runnable, so the ScrollView has
                    // laid out the description first and the saved offset can be reached.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Without a pending item, an error runnable is posted instead of starting a lookup.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    // The dialog closes with unable_to_get_track_info (Radio24819ErrorRunnable).
                    handler.post(new Radio24819ErrorRunnable(this));
                }
                return;
            }

            // A live stream is queried for its status page unless its URI equals lastBadHtml; in
            // that case empty info is shown at once.
            if (item.type.isLiveStream()) {
                if (differsFromLastBad(item.uri)) {
                    pendingItem = item;
                    // The stream's status goes to showTrackInfo; a page that is no status page
                    // is remembered in lastBadHtml (Radio24819DownloadListener).
                    StreamInfoTask task = new StreamInfoTask(new Radio24819DownloadListener(this, item));
                    trackInfoLoader = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfo(item, TrackInfo2.empty());
                return;
            }

            pendingItem = item;
            // The file's tags (artist, album, year) fill the dialog (Radio24819TrackInfoListener).
            TrackInfoListener listener = new Radio24819TrackInfoListener(this, item);

            // Assets are opened from the playlist's folder when it has one, e.g. folder "music"
            // and uri "a.mp3" give "music/a.mp3", otherwise from the bare uri.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoLoader = task;
                try {
                    String filename = item.uri;
                    final String audioFolder = playlist != null ? playlist.folder : null;
                    String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoLoader = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                    }
                }
                return;
            }

            // Any other item is read over HTTP by its URI.
            HttpInfoTask task = new HttpInfoTask(listener);
            trackInfoLoader = task;
            task.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers. A grant sets the ringtone type that matches the request code for
     * the stored position. A denial, or an empty result from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later result cannot reuse a
        // stale position.
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * For expandable playlists, comes back from a stop by resetting ads and checking the manager's
     * stored status. EXPANDED triggers a new expansion and SAVED a one-day-max-age load; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (!playlistExpandable) return;

        AdHelper.reset();

        PlaylistStatus status = Radio24819_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(ONE_DAY_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state, the refresh flags and the status line for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running, so its absence means nothing
        // to restart.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; the track texts
        // are saved in every case.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(KEY_REFRESH_VISIBLE, refreshProgressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. The null and
     * flag checks keep a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        setPlayerType();

        // The audio service is bound with its START action. playerConnection fills audioService
        // when the connection completes.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, AUDIO_PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio cache is bound too; cacheConnection switches it to the shared cache file.
        if (!cacheBound) {
            cacheStarted = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null for the next onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR_OCCURRED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Returns early until the service is bound; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * unbinds, unregisters, stops the timers and forgets cached views so the next start looks them
     * up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Skipping the save while the manager is saving or expanding keeps the activity's copy
        // from writing over the manager's newer one.
        if (playlistExpandable && !Radio24819_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared with the unbinding, so the next onStart binds again.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        // Stops the blink (restoring the time view) and the once-a-second progress updater, so
        // neither runs while stopped.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; onCreateOptionsMenu can show it again after a restart.
        hideRefreshProgress();
    }

    /**
     * Receives colours from the toolbar swatch. A colour of -1 means none, so the controls keep
     * their background, and the title colour is then applied to the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu for a valid position. The position is the id of every item, which
     * hands it back to onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item needs telephony as well as the flag; notification, alarm and share
        // depend only on their flags.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(MENU_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * A tap on a row plays that position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A titleColor of -1 derives the icon colour from the toolbar theme's primary colour; any
     * other value is used as the icon colour. The play, pause and stop icons and the title and
     * time texts are then tinted with it.
     */
    private void applyToolbarTheme(int titleColor) {
        // Get the title color:
        if (titleColor == -1) {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarResId);
                iconColor = ThemeUtils.getIconColor(primaryColor);
            }
        } else {
            iconColor = titleColor;
        }

        // Get the tint color:
        tintColor = iconColor;

        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarResId);
            tintColor = ThemeUtils.getAccentColor(primaryColor, iconColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M an app did not need a grant to write system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Hands the manager a template playlist with this activity's name, id and modes, plus the
     * resource array ids. It asks for the expanded playlist to be saved afterwards and shows the
     * spinner until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio24819_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist goes through the manager's static holder rather than the intent, so it is
        // set before the service is started.
        Radio24819_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24819_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24819_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24819_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24819_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Builds the event name from the activity type: "Radio" lowercased plus "_event" gives
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        final String activityName = "Radio";
        final String eventName = activityName.toLowerCase() + "_" + "event";

        return eventName;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist, then from the service, and defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Reports phone service unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager at all it still reports true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Collapses the refresh action and clears the pending flag, so a later menu build does not
     * show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressRunning = false;
    }

    /**
     * True when both the service and the playlist exist and the service holds a playlist that
     * isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio24819_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    /**
     * Makes the position current, then hands the playlist to the service and asks it to play that
     * index. With no adapter item, or no bound service, it stops after moving the current index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem ai;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ai = adapter.getItem(position);
        } else {
            ai = null;
        }

        if (ai == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = AUDIO_PLAYER_TYPE;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackUi set the title again from the
        // service's now-playing text.
        trackTitleView = null;

        // After a disconnect, the play intent is also used to bind again. onServiceConnected then
        // refreshes the controls in place of updatePlaybackUi.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Attaches the playlist to the list, reusing the adapter when one exists, and scrolls to the
     * saved list position. Then it applies a pending autoplay or resume once the service is bound.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24819);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService == null) {
                return;
            }
            if (autoPlayTrack >= 0) {
                boolean itsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another playlist (&& binds
                // tighter than ||). A paused track from this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !itsPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean itsPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !itsPlaylist) {
                    playTrack(0);
                }
            } else return;
            // Reached after an autoplay or resume branch; an unbound service returns earlier and
            // keeps both pending for onServiceConnected.
            resumePending = false;
        }
    }

    /**
     * Remembers the request, then asks the user whether to open the system write-settings screen.
     * No, cancel or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {

        permissionRequestCode = requestCode;
        permissionRequestIndex = position;

        DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent;
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The URI names this package, so the system screen opens on this app's toggle;
                    // the result returns to onActivityResult.
                    intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                default:
                    permissionRequestCode = -1;
                    permissionRequestIndex = -1;
                    break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), okClicked, cancelled);
    }

    /**
     * Remembers the request and then either asks for storage permission or sets the ringtone at
     * once. Once the permission is held, the request code decides the ringtone type.
     */
    private void requestRingtone(final int requestCode, int position) {

        permissionRequestCode = requestCode;
        permissionRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the user is asked first. Yes requests the
            // permission with the stored code, and onRequestPermissionsResult completes it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio24819.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionRequestIndex = -1;
                            break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), okClicked, cancelled);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission already held: the ringtone is set now and the pending request is cleared.
            switch (requestCode) {
                case REQUEST_EXTERNAL_STORAGE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_RINGTONE:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the player state and current index
     * when a playlist exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, index);

                    if (playlist != null) {
                        ed.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static holder and asks it to write the playlist
     * file.
     */
    private void savePlaylist() {

        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio24819_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio24819_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayerType() {
        playerType = PodcastPreferences.getPlayerType(this);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It persists the mode by name and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is told through setRepeatMode rather than
     * by writing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks that external storage is mounted and that the position holds an item, then hands the
     * item, its folder and the type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setRingtoneOfType(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item;
                boolean hasItem = playlist.isValidIndex(position);
                if (hasItem) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no file to use as a sound, so it is refused for every
                    // type.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the phone ringtone type needs telephony; notification and alarm
                        // sounds still work without it.
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can restore it, and writes it to the
     * title view when one exists.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are cleared, so the dialog
     * hides those sections, and the item's description is kept.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A song title is appended after a blank line, e.g. "Station" and "Song" give
            // "Station", an empty line, then "Song".
            trackTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // The status page's online flag, listener counts and bitrate become one text block,
            // one line each. TrackInfo2.empty() leaves it empty, which hides the section.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Drops the lookup state at once, then removes the progress dialog and opens the info dialog
     * from the top in a runnable posted to the handler. That way callers on any thread reach the
     * UI through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio24819.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio24819.this.showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, so the running task and the item are dropped, as showTrackInfo does; a
     * saved state then does not restart it. Used by Radio24819TrackInfoListener and Radio24819ShowInfoRunnable.
     */
    void cancelDialog() {
        trackInfoLoader = null;
        pendingItem = null;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides, and the dialog opens scrolled to the top.
     */
    void setTrackInfoFields() {
        if (trackArtist == null) {
            trackArtist = "";
        }
        if (trackAlbum == null) {
            trackAlbum = "";
        }
        if (trackYear == null) {
            trackYear = "";
        }
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track-info dialog, so the showDialog that follows builds it anew.
     */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * False for a null URI, so a missing URI is treated the same as a known bad page.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service and a non-empty path, and checks that the resolved cache file
     * exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands a replaced playlist to the service and carries over the current position and playback
     * state. Callers assign the field playlist first, so it equals newPlaylist here.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list matches the activity's, the index is left as is.
                // Otherwise the service must hold the same playlist identity, or the handover is
                // skipped so a different list keeps playing.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item and
                    // then by URI, e.g. not found gives -1 and the index is left unchanged.
                    int pos = oldPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) pos = newPlaylist.indexOfUri(item.uri);
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Yes and No share one listener, which tells the buttons apart by the which argument; a cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present, the spinner is expanded now and the flag stays false. Otherwise
     * the flag is set so onCreateOptionsMenu expands it once the item exists.
     */
    private void showRefreshProgress() {

        boolean markedAsRefreshing = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            markedAsRefreshing = false;
        }

        refreshProgressRunning = markedAsRefreshing;
    }

    /**
     * Updates the title, time and buttons from the service, but only while it is bound and playing
     * this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {

            // The title is set only when the view was forgotten (null), so a title already set by
            // a broadcast is not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int time = audioService.getPosition();
            final String timeCurrent;
            if (time != -1) {
                timeCurrent = TimeFormatter.format(time);
            } else {
                timeCurrent = "0:00";
            }

            setCurrentTimeText(timeCurrent);

            // Any queued tick is removed before a new one is posted a second later, so repeated
            // calls keep one update chain instead of several.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }

        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows, and play hides, only when the service is playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isCurrentPlaylist = true;
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the seek bar, when present, and the time text back to zero.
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

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The blink can stop in its invisible phase, so the time view is made visible again.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service connects, the activity takes its reference, refreshes the controls, starts
     * the blink if paused, and settles which playlist object both sides use. It then applies a
     * pending autoplay or resume.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and the service is read from that
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // If the service already holds this playlist, the activity adopts the
                    // service's object, so both share one instance. A non-empty but different
                    // service playlist is left playing.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty service gets the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Autoplay wins over resume, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is switched to the common cache file and this station's
     * own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Radio24819_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Builds the "listening to" text for an item: the title plus any artist, album and year in
     * parentheses, and the URI for URL items. An item without a title uses its URI, and a null or
     * empty item gives "".
     */
    private String buildNowPlayingText(AudioItem current) {

        String text = "";

        if (current != null) {
            String description = current.title;
            if (description != null && description.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present parts are joined by ", ", e.g. title "Song", artist "A", year "1999"
                // gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (current.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += current.uri;
                }

                text = description;

            } else {
                String uri = current.uri;
                if (uri != null && uri.length() > 0) {
                    text = current.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string resource; empty text stays empty,
        // so callers can fall back to the station name.
        String listeningTo = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return listeningTo;
    }

    /**
     * Returns the localised name for one of the three ringtone types and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int type) {

        final int resId;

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
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    // Toggles the current time view on each tick so it blinks while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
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
     * Once-a-second tick that updates the time text, and the seek bar when present, from the
     * service's position. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) return;

            if (seekBar != null) {
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(formatTime(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }

                // It reposts itself only while playing, so the chain ends when playback stops or
                // pauses; onStop also removes it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                isTimeDisplayEnabled();
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(formatTime(time));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the time view up on first use and caches it, so later calls reuse it.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reuses one Toast, so a quick new message replaces the one on screen instead of queueing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. They are ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must name a PlaybackState constant; valueOf throws on an unknown
                // name or null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new now-playing title and the pause button, and resets the
                // time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    // Stopped clears the title, unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the time text.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Redrawn after every state change so the rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if (ACTION_POSITION_CHANGED.equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(formatTime(seekPosition));
                }

            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                isNowPlayingTextEnabled();
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

                // Empty text becomes the no-track placeholder. A real title is blanked while the
                // service is stopped, unless the status line already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if (ACTION_ERROR_OCCURRED.equals(action)) {
                // Errors replace the title line; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: it swaps in a loaded or expanded playlist, asks for
     * an expansion when nothing could be loaded, and hides the spinner when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Read before the playlist is replaced. True when the service had no playlist or
                // held this one, so the new object should go to the service.
                boolean itWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from the old playlist before it is replaced, so the user's
                // shuffle and repeat choices carry over to the loaded one.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio24819_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is written back through the manager right away; an
                    // expanded one is not, because the expand request asked the manager to save
                    // after expanding.
                    savePlaylist();

                    if (itWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }

            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist to load, so it is built by expansion instead.
                expandPlaylist();

            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean itWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio24819_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (itWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    isCacheSyncEnabled();
                }

                // Hidden even when no playlist came back, so the spinner cannot be left running.
                hideRefreshProgress();

            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once saved

            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // Only a failed expansion has a visible effect: it hides the spinner. The status
                // extra must name a PlaylistStatus constant.
                String stateName = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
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

    /**
     * Background pass over the playlist that brings the cache service's entries in line with the
     * files on disk and the service's playback. onPostExecute redraws the list when any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist and both services through it.
         */
        Radio24819 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean listNeedsToBeUpdated = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row counts as current.
                    AudioItem currAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            final String cacheKey = ai.uri;
                            boolean isCurrentItem = ai.isSameAs(currAudioItem);
                            // An entry marked available whose file is gone is marked unavailable.
                            // A DOWNLOADED entry not marked available is marked available if its
                            // file exists, or reset to NONE if it does not.
                            if (activity.audioCacheService.isTracked(cacheKey)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(cacheKey);
                                if (ci.available) {
                                    if (!(storageAvailable && activity.cacheFileExists(ci.fileName))) {
                                        activity.audioCacheService.setAvailable(cacheKey, false);
                                        listNeedsToBeUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                        activity.audioCacheService.setAvailable(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    listNeedsToBeUpdated = true;
                                }
                                CacheItem.CacheState status = ci.state;

                                // Queued entries start downloading when downloads are allowed.
                                // Entries still marked PLAYING or STREAMING but no longer current
                                // are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(ai.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    listNeedsToBeUpdated = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // A stopped service leaves the item's state as it is.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(cacheKey, state);
                                listNeedsToBeUpdated = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service, only the availability checks run and playback
                    // states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        final String cacheKey = ai.uri;
                        if (activity.audioCacheService.isTracked(cacheKey)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(cacheKey);
                            if (ci.available) {
                                if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(cacheKey, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(ci.fileName)) {
                                    activity.audioCacheService.setAvailable(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }
                            listNeedsToBeUpdated = true;
                        }
                    }
                }
            }

            Boolean refreshList = new Boolean(listNeedsToBeUpdated);
            return refreshList;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Redraws the list only when a change was found and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object data) {
            Boolean result = (Boolean) data;

            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
