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

public class Radio24824 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the ringtone request that was waiting on that screen.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Group ids of the context-menu entries; each entry added in onCreateItemContextMenu carries
     * the playlist index as its item id, and onContextItemSelected switches on the group to pick
     * the action for that index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static boolean enabledFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationChecker =
            new MivorioActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then painted as the
     * background of the music-controls row.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * in the instance bundle, and the Stopped and now-playing branches compare it to the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it can still refer to the service while serviceBound is false. Every
     * use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheStarting is raised before bindService in onStart so a second onStart does not bind
     * again; onStop unbinds when either flag is set and clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; a cancelled CacheSyncTask stops its loop early and skips
     * the redraw in onPostExecute.
     */
    private Radio24824.CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it,
     * updateTrackInfoViews rewrites its title, and onSaveInstanceState reads the description
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is reset to 0 for each new result,
     * written to the bundle only while dialog 2 is showing, and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six texts below fill dialog 2's sections; onPrepareDialog hides the heading, divider and
     * text of any section whose value is null or empty, while an empty title shows
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being loaded behind dialog 3. onPrepareDialog(3) reads it to choose a
     * loader, it is saved as "GettingTrackInfo" so a recreated activity reopens the load, and it
     * is cleared when a result arrives, on cancel, on failure and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * The running track-info loader; cancelling dialog 3 or destroying the activity calls
     * cancel(true) on it and drops the reference.
     */
    TrackInfoTask loadTask;
    /**
     * A stream URL equal to this value is not fetched again: onPrepareDialog(3) shows
     * TrackInfo2.empty() for it at once. Declared volatile, so a write from another thread is seen
     * by isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes through Radio24824_PlaylistManager rather than straight from
     * resources. It decides whether onRestart reloads and onStop saves, and it survives recreation
     * through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or in refreshList, track 0 is started; onCreate sets it to
     * false, and each consumer resets it after use.
     */
    private boolean playOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh entry while needRefreshAction keeps it in the menu.
     * refreshSpinning records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it later; both flags are saved in the bundle.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it,
     * onPrepareDialog fills the dialog only when it is set, and it is restored from the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id handed to StationNames.getName when the share text has nothing else to say; -1
     * is passed as it stands.
     */
    int fallbackTitleRes = -1;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex describe
     * one pending ringtone request. -1 means none; they are set before any dialog or permission
     * request so the later callbacks know what to finish, and they are reset when it completes or
     * is refused.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one already shown instead of queueing another.
     */
    private Toast toast = null;
    private int iconColor = -536870913;
    private int textColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected. serviceStarting marks a bind that has been
     * requested but not finished, so onStart and playTrack do not bind twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected: ringtone,
     * notification and alarm entries start off, share entries start on. shareVisible decides
     * whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, so it uses the main thread's looper; runnables posted to it
     * from loader callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index taken from the "AutoPlayTrack" extra on first creation only. onServiceConnected or
     * refreshList plays it once and resets it to -1, so a later reconnect or refresh does not
     * start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, bound in onStart or playTrack with BIND_AUTO_CREATE and unbound
     * in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed right away, and blinking is restarted for a paused track of this
            // list, because onStop stopped the blinker when the previous binding ended.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists: if the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's object so both share one current index and
            // the adapter is rebound to it. If the service holds nothing, ours is handed over. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoPlayTrack wins over playOnStart, and both are cleared so the start
                // happens once. Example: opened with AutoPlayTrack 2, track 2 plays here, and a
                // later reconnect finds -1 and plays nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                    return;
                }
                if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On each connect the cache service is pointed at audio_cache.dat, then
            // Radio24824_cache.dat is merged in, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.changeCache("audio_cache.dat");
            cacheService.loadAndMerge("Radio24824_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheSession is dropped together with the binding flag.
            cacheBound = false;
            cacheSession = null;
        }

    };
    /**
     * While paused, the current-time text toggles between VISIBLE and INVISIBLE on each
     * tick. INVISIBLE keeps the text's space, so the controls do not shift.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Does nothing until the time view has been looked up by setCurrentTimeText.
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }

    });
    /**
     * Refreshes the position display and re-posts itself every 1000 ms only while the service
     * reports isPlaying, so the chain ends by itself on pause or stop. updatePlaybackUi removes a
     * pending copy before posting, which keeps a single chain running.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar still receives it, and
                    // the text shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the chain is continued on the
                // time view instead.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both result actions are received and compared, and no further work follows in this
         * receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the manager's broadcast action. LOADED and EXPANDED install the manager's
         * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only matters for
         * a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean useLoaded = false;
            // useLoaded is set only when the service has no playlist or one that isSameAs the
            // current list, so loading never takes the service away from a different list it is
            // playing.
            if ("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }
                // Repeat mode carries over from the current list. Shuffle follows getShuffleMode.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // When the manager holds no playlist, nothing is applied and the broadcast ends
                // here.
                final Playlist loadedPlaylist = Radio24824_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is synced with the service first, so it carries the service's
                    // current index and state before the adapter shows it; savePlaylist then hands
                    // this object back to the manager and writes it to Radio24824_playlist.json.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The same UI refresh and blink restart as on service connection, since the
                    // list object has just changed.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy: the list is rebuilt from the resource arrays through
            // reloadPlaylist, which also starts the refresh spinner.
            if ("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
                return;
            }
            // Same installation as LOADED but without savePlaylist here; reloadPlaylist already
            // asked the manager with SAVE_AFTER_EXPANDING set. The spinner started by
            // reloadPlaylist is stopped afterwards whether or not a list arrived.
            if ("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    useLoaded = true;
                }
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Radio24824_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (useLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus;
            // valueOf throws on an unknown name, and only ERROR_EXPANDING has an effect, stopping
            // the spinner.
            if (!"com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service is playing this activity's playlist, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null or
                // on any other text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position to 0 before any
                    // time is known, and the title is taken from the service when it is bound.
                    case Preparing:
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
                    // Stopped resets progress, shows play and blanks the title, unless the title
                    // already reads no_track, which stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole panel, which also restarts the one-second
                    // progress chain.
                    case Playing:
                        updatePlaybackUi();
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
                // After any state change every row is redrawn so the per-track icons follow the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra defaults to 0, so a broadcast without it shows "0:00".
            if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // Null or empty text becomes no_track. A real text is replaced by "" while the service
            // is stopped and the title is not no_track. Example: stopped with title "Song" and
            // text "Song" gives an empty title, while the same text during play is shown.
            if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is accepted but changes nothing here; ERROR shows its message in the
            // title when one is given.
            if (!"com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Background reconciliation of the cache service's records for this playlist with files on
     * disk and with the live playback state. It returns a Boolean that is true when any record
     * changed, and onPostExecute redraws the list only then. Everything is read through the
     * activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio24824 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // When storage is not available, the file test is skipped, so every entry marked
                // available is marked unavailable and every DOWNLOADED entry falls back to NONE.
                boolean checkFiles = CachePolicy.isStorageAvailable();
                boolean startQueued = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service is playing another list,
                    // so no item of this list counts as current.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The count is read once, and the loop stops at the next item once the task is
                    // cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache service tracks are checked against disk.
                            // Example: an entry marked available whose file is gone becomes
                            // unavailable; a DOWNLOADED entry that is not marked available becomes
                            // available if its file exists, otherwise its status drops to NONE.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(checkFiles && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when CachePolicy allows it
                                // and the item is downloadable and not a live stream. PLAYING or
                                // STREAMING entries that are not the current item of this list
                                // drop to STOPPED.
                                if (startQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: playing a stream
                            // gives STREAMING, other playing gives PLAYING, paused gives PAUSED,
                            // and any other state leaves the record untouched. This step also runs
                            // for items the cache does not track.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk reconciliation runs, with the same
                    // outcomes as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (checkFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Cancellation is checked again here, because a task cancelled after its loop finished
         * still delivers a result.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the text used to share an item. A title with details becomes "Title (details)", where
     * details joins the non-empty artist, album and year with ", ". Example: "Song", artist "A",
     * year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)". For a URL item, a
     * space and the uri are appended.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Without a title the uri alone is used; an item with neither gives "".
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string; an empty one stays empty so
        // callers can put the station name in its place.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of the ringtone chain, after write-settings access. The code and index are
     * stored first because the rationale dialog and the system permission prompt finish in
     * callbacks that read them.
     */
    private void setRingtoneWithPermission(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for it. Its positive button
            // requests the permission, and negative, any other button or cancel drop the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio24824.this.permissionRequestCode = -1;
                                        Radio24824.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio24824.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio24824.this.permissionRequestCode);
                                        return;
                                    default:
                                        Radio24824.this.permissionRequestCode = -1;
                                        Radio24824.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio24824.this.permissionRequestCode = -1;
                                Radio24824.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt opens directly; its result comes to
            // onRequestPermissionsResult under the same code 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            return;
        }
        // Storage access is already granted: codes 1, 2 and 3 map to the ringtone, notification
        // and alarm types, and any other code does nothing.
        switch (permissionRequestCode) {
            case 1:
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so nothing stays pending for a later callback.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a copy no older than maxAge
     * milliseconds. onCreate passes 86400000 (24 hours), or 0 while a track-info dialog is being
     * restored. The outcome comes back to PlaylistManagerReceiver, where NOT_LOADED starts
     * reloadPlaylist.
     */
    private void loadPlaylistCached(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.action.LOAD", null, this, Radio24824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24824_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with a loaded result from the stream loader's listener. loadTask and pendingTrack are
     * cleared at once, so a state save that happens before the post runs does not restart the
     * load.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // In the posted step, dialog 3 is removed, the fields are filled and
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the dialog only while that flag is true.
                    Radio24824.this.removeDialog(3);
                    Radio24824.this.setStreamTrackInfo(item, trackInfo);
                    Radio24824.this.trackInfoScrollY = 0;
                    Radio24824.this.showingTrackInfo = true;
                    Radio24824.this.showDialog(2);
                    Radio24824.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio24824TrackInfoListener, Radio24824ShowInfoRunnable).
     */
    static void clearTrackInfo(Radio24824 radio) {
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
    static void refreshTrackInfoFields(Radio24824 radio) {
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
    static void updateTrackInfoViews(Radio24824 radio) {
        if (radio.showingTrackInfo && radio.trackInfoView != null) {
            TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(radio.trackInfoTitle);
            }
        }
    }

    /**
     * The mode goes to both the activity's list and the service's list, then its name is committed
     * synchronously under PLAYLIST_MODE in the shared audio preferences. Menu selections pass a
     * null message, so only the shuffle button shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info fields for a stream from its server metadata.
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as having
        // no metadata.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the song
            // title; otherwise the item title alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The status section is a list of lines: online when status is non-zero, offline when
            // it is 0, followed by listener counts and bitrate.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no file tags, so artist, album and year are emptied and their sections are
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Yes and No share one listener, which tells them apart by the which code; a cancel goes to
     * the separate cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only while playing this activity's playlist, and play shows otherwise. GONE
     * means only one of the two takes space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily and cached; onCreate fills both, so this lookup only
        // matters if they were not found there.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cache service turns the stored file name into a path. No bound service, a null name or
     * an empty name all count as a missing file.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last one marked bad; a null URL gives false.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain on devices that restrict write-settings access. The pending
     * code and index are stored and stay set while the user is on the system screen;
     * onActivityResult picks them up under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio24824.this.permissionRequestCode = -1;
                                Radio24824.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system screen is opened for this app's own package only.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                                Radio24824.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;
                            }
                            default:
                                Radio24824.this.permissionRequestCode = -1;
                                Radio24824.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio24824.this.permissionRequestCode = -1;
                        Radio24824.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the given playlist in line with the one the audio service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new list is given. When the service
        // holds no list, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service still holds the current list object, only its playback state is
                // copied. A different list that isSameAs the new one gives up its position. Any
                // other list makes the method return without handing over, so another list's
                // playback is not replaced.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while its item matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list by item, then by uri. Example: current item at index 4 in the new list
                    // gives 4; not found gives -1, and the index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text, and each call only swaps its text before
            // showing it.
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
     * A color of -1 means no swatch color: the icon color is derived from the toolbar theme's
     * primary color, and if the theme attribute is missing the previous iconColor stays. textColor
     * starts from iconColor and becomes the theme's accent color when the theme is found.
     */
    private void applyToolbarColors(int color) {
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
        // The chosen icon color tints the play, pause and stop icons and colors the title and time
        // texts.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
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

    /**
     * Needs mounted external storage and a valid index. Live streams cannot be used,
     * and type 1 (ringtone) is refused on devices without phone radio. The result arrives later as
     * a broadcast to SetRingtoneReceiver.
     */
    private void setItemAsRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Checks run in order: live streams are refused first, then the ringtone type
                    // on a device without phone radio; each refusal names the sound type in a long
                    // toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The whole item, the playlist folder and the type go to SetRingtoneService,
                    // which does the work off this screen.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily; without a time view the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The current index is set before anything else, so even a track that cannot be played moves
     * the selection. The service is started only when the adapter has an item at that index and
     * the service is bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi look it up again and
            // take the new now-playing text, since it only sets the title when that view is null.
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the same play intent and
            // BIND_AUTO_CREATE. onServiceConnected then refreshes the UI, so updatePlaybackUi
            // is skipped here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resource arrays through the manager. An empty playlist shell carrying
     * the id and modes is handed over first as the loaded playlist, and the EXPAND action then
     * fills it. Repeat mode always starts OFF, and the refresh spinner runs until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void reloadPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24824_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio24824/radio_playlist_249763_137436_24824";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The later assignment replaces the first, so the list id ends up as the activity's class
        // name, matching the id built in onCreate.
        playlistBuilder.id = getClass().getName();
        Radio24824_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24824_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24824_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24824_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24824_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24824_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The first call creates the adapter; later calls reuse it with the new list. The list scrolls
     * to the row stored by saveListState, 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24824));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending start plays only when the service is stopped, or paused on another list.
        // Example: autoPlayTrack 2 while the service is paused on this list does not restart
        // playback, but the index is consumed anyway.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending start and playOnStart off, the flags are left as they are.
                if (!playOnStart) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            playOnStart = false;
        }
    }

    /**
     * Preferences file shared with the other audio screens by name, holding the stored shuffle and
     * repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's list if there is one, then from the service, and
     * SEQUENTIAL otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * list's playback state and current index, so refreshList can scroll back to the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while both exist and the service's list isSameAs this one; most UI updates and all
     * service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The time text is forced visible so a stop that lands on an invisible tick does not
            // leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the setting is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without phone radio. A missing telephony service counts
     * as a phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists the spinner starts at once; otherwise refreshSpinning remembers
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Resets both the seek bar and the time text to the start; the seek bar is looked up lazily.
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

    /**
     * The flag is cleared even when no item exists, so a rebuilt menu does not restart the
     * spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only touches the controls while the service plays this list; playback from another list
     * leaves them as they are.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // The title is set only when the title view has not been looked up yet, which
            // playTrack and onStop arrange by clearing it.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any pending tick is removed before a new one is posted, so repeated calls
                    // keep a single one-second chain.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's loaded playlist is set to this object before SAVE starts, since the save
     * intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.action.SAVE", null, this, Radio24824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24824_playlist.json");
        Radio24824_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, which the adapter may report for a missing position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index. The ringtone entry also needs a device with phone
     * radio, matching the refusal in setItemAsRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The item id of each entry is the playlist index, which onContextItemSelected
                // reads back.
                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24824_activity_title);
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
        // Class names of the parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * navigationChecker answers for the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Coming back from the write-settings screen: if access was granted and a request is
        // pending, the storage-permission step runs next; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the list to the service and starts it at the list's current index, or 0
        // without a list.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent to the service as start-service intents using the action
            // names it reports.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself. Otherwise
            // only the list's own index moves and the rows are redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the playlist index set in onCreateItemContextMenu, and -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Entries whose item id is -1 have no playlist index and are left to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // pendingTrack must be set before showDialog(3), because onPrepareDialog(3)
                    // reads it to choose and start the loader.
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The three sound entries need write-settings access first; with it, the
            // storage-permission step follows straight away, otherwise the explanation dialog
            // opens. A disabled feature does nothing, and all paths return true.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                return true;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                return true;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                return true;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The share text is the item's built text, or the station name in the
                            // listening_to string when that text is empty.
                            final String nowPlaying = buildNowPlayingText(item);
                            final String text = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                return true;
            // Group 11 downloads an item and then plays it. A PendingIntent that would start
            // playback at this index, with the playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file, is handed to the download as its
            // autoplay action.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                final AudioItem item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                // Fresh request codes from IdGenerator keep each new PendingIntent from matching
                // an earlier one, which would otherwise be returned with its old extras when flags
                // are 0.
                final int requestCode = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24824_PlaylistManager.getPrefsKeyPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                }
                final Intent loadIntent = Radio24824_PlaylistManager.createLoadIntent(this, "Radio24824_playlist.json");
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same download with
                // autoplay is sent as a DOWNLOAD intent that starts the cache service.
                if (cacheService != null) {
                    cacheService.download(item.uri, false, true, playPendingIntent);
                } else {
                    final Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false; live streams and items that are not downloadable are skipped.
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Group 13 cancels a download, and only while the cache service is bound.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses and group 17 stops, each only when the service plays this list and
            // the chosen index is its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Group 18 resets the chosen item's progress. For the current track of this list the
            // service position is reset as well; otherwise only the cache record is set to 0,
            // which needs the cache service. Rows are redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Group 19 deletes the item's cached file, through the bound service or a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts stay inside this process; every receiver registered in onStart goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24824_activity_title);
        // The controls layout is inflated into the music_controls stub; the stub is hidden if
        // inflation returns nothing.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID means the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // Restores the track-info dialog, title and spinner state under the keys
        // onSaveInstanceState writes.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A load interrupted by recreation also counts as restoring track info, which changes
            // the cache age passed below.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreating the activity does not
        // start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;
        // If the manager is idle, an expandable list is requested from the saved file and arrives
        // later by broadcast; a non-expandable list is built from the resource arrays at once and
        // shown.
        if (!Radio24824_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24824_track_types, R.array.Radio24824_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistCached(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio24824/radio_playlist_249763_137436_24824";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio24824_track_files, R.array.Radio24824_track_titles, R.array.Radio24824_track_descriptions, R.array.Radio24824_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The built id is replaced by the class name, as in reloadPlaylist.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy no request is made here; the list arrives by broadcast,
            // and a running expansion keeps the spinner on.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24824_track_types, R.array.Radio24824_track_files);
            }
            if (Radio24824_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // STREAM_MUSIC makes the volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the icon colors from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows the track info. OK and cancel clear showingTrackInfo, so the dialog
            // is not restored after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio24824.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio24824.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Dialog 3 is the indeterminate loading dialog. Cancelling it stops the loader and
            // removes the dialog so the next showDialog(3) builds a new one; with no loader
            // running, the cancel does nothing more.
            case 3: {
                final ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio24824.this.loadTask != null) {
                            Radio24824.this.loadTask.cancel(true);
                            Radio24824.this.loadTask = null;
                            Radio24824.this.pendingTrack = null;
                            Radio24824.this.removeDialog(3);
                        }
                    }

                });
                return loadingDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is either forced into the toolbar with its icon or removed from the
        // menu.
        if (shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for an expandable list, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad load fills the content ad area again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        // audioService is cleared here rather than on disconnect; a running loader is cancelled
        // first.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // There is no jump to the current track on this screen; the entry always shows the
            // no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is stored before reloading, so refreshList scrolls back to the
                // same row.
                saveListState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries count as handled only when a list exists; otherwise super also
            // receives them.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track loaded, the share text is the service's now-playing text in
                // listening_to, unless it reads no_track, plus the uri of a URL item. Otherwise it
                // is built from the list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When both sources are empty, the station name in listening_to is shared.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The stop entry counts as handled even when the service is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are stored on every pause.
        saveListState();
        configChanging = false;
    }

    /**
     * Fills dialog 2 from the stored texts, or starts the loader behind dialog 3 for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, status and description has a heading, a divider and
                // a text; all three are shown when the value is non-empty and set to GONE
                // otherwise.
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll offset is applied in a posted step, because before layout the
                        // description has no height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio24824.this.trackInfoScrollY);
                                }

                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Three loaders: a live stream uses StreamInfoTask, unless its URL is the remembered
            // bad page, which shows empty info at once; an asset uses AssetInfoTask; anything else
            // uses HttpInfoTask with the uri.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        // The status goes to showTrackInfo (Radio24824DownloadListener); a page that is no status
                        // page is remembered in lastBadHtml.
                        final StreamInfoTask streamTask = new StreamInfoTask(new Radio24824DownloadListener(this, item));
                        loadTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrack = item;
                // The file's tags (artist, album, year) fill the dialog (Radio24824TrackInfoListener).
                final TrackInfoListener tagListener = new Radio24824TrackInfoListener(this, item);
                // An asset path is folder/uri when the list has a non-empty folder. Example:
                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    loadTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException for an asset it cannot open as a descriptor.
                        // The load is abandoned, and dialog 3 is removed with an error toast in a
                        // posted step.
                        e.printStackTrace();
                        loadTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Radio24824.this.removeDialog(3);
                                    Toast.makeText(Radio24824.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }

                            });
                        }
                        return;
                    }
                }
                final HttpInfoTask httpTask = new HttpInfoTask(tagListener);
                loadTask = httpTask;
                httpTask.execute(item.uri);
                return;
            }
            // Without a pending item, dialog 3 is removed and an error shown in a posted step,
            // after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Radio24824.this.removeDialog(3);
                        Toast.makeText(Radio24824.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. Only a grant of the first permission
        // applies the pending track, and the pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable list is refreshed according to the manager's status:
     * EXPANDED rebuilds through reloadPlaylist, SAVED reloads the file with a 24-hour age limit,
     * and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio24824_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistCached(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A load in progress is saved so onCreate can restart it.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and written only while it is showing;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first is still pending. BIND_AUTO_CREATE
        // creates the service if needed.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The audio service is bound with its START action and player type 3.
            final Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none exists; onStop unregisters and clears them,
        // so each onStart registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app249763.Radio24824.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls if the service is already bound; otherwise onServiceConnected
        // does it when the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio24824_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that is still pending, and the flags are cleared so the
        // next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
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
        // The progress chain, blinking and spinner are stopped, and the cached title view and seek
        // bar are dropped so the next start looks them up again.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textSwatchColor) {
        // -1 means no swatch color, so the controls keep their background; the text swatch still
        // goes to applyToolbarColors, where -1 means the theme colors.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen uses the audio_main layout, whose music_controls stub onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
