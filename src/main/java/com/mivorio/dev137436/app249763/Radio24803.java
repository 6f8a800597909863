/*
 * Drives a radio screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService, and tracks per-track download state through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio24803_PlaylistManager. The manager's results come back as local broadcasts that
 * replace the playlist field and hand it to the audio service. onStart binds both services and
 * registers three receivers, and onStop unregisters and unbinds them, so broadcasts reach the page
 * only between those two calls. Context menu actions, permission prompts and the track-info
 * dialogs share pending fields that carry one request across several asynchronous steps.
 */
package com.mivorio.dev137436.app249763;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own listener three times over: for the control buttons, and for row clicks
 * and row context menus, since refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor.
 */
public class Radio24803 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    private static boolean adUiDrawFlag = true;
    /* *********************************************************** *
        Instance Variables
     * *********************************************************** */

    private LocalBroadcastManager broadcastManager;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still hold the last bound service; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; menu actions fall back to starting AudioCacheService with
     * an intent when it is still null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it only when null, and onStop unregisters it and sets it back to null, which keeps
     * a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; a task that is cancelled skips its adapter refresh in
     * onPostExecute.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog(2) and then read by onPrepareDialog(2), refreshTrackInfoView and
     * onSaveInstanceState, which each find their child views inside it.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the track-info scroll view; onSaveInstanceState captures it while the
     * dialog shows, onCreate restores it, and onPrepareDialog(2) reapplies it with a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts are filled by showTrackInfo or the tag callbacks, saved into and
     * restored from the instance bundle, and rendered by onPrepareDialog(2), where a null or empty
     * text hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; onContextItemSelected sets it before showDialog(3),
     * and onPrepareDialog(3) reads it. It is saved as a parcelable, so a restored non-null value
     * marks the page as restoring and forces a fresh playlist load.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo delivers a result.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's URI against this; when they are equal onPrepareDialog(3)
     * skips the status-page fetch. It is volatile so a write from another thread is seen by the UI
     * thread's next read.
     */
    volatile String lastFetchedHtml;

    /**
     * Decided in onCreate by Playlist.isExpandable. When true, the playlist comes from the manager
     * service, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, refreshPlaylistView or playerConnection starts track
     * 0 once and then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept so its action view can be expanded and collapsed as a progress
     * indicator; it is null when the menu has not been created yet or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the refresh indicator made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog(2) only fills
     * the dialog while it is set, and a restored true value forces a zero max-age load in
     * onCreate.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheLoader playerHelper;

    /**
     * These views are looked up lazily; onStop nulls seekBar and titleText, so later code re-finds
     * them with findViewById instead of keeping stale references.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Passed to StationNames.getName to build the share text when no track text is available.
     */
    int stationId = -1;

    /**
     * Carry a "set as" request across the permission dialogs, the settings screen and the
     * permission callback: code 1 is ringtone, 2 notification, 3 alarm, and the item id is the
     * list index. -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * swatchColor paints the music controls' background, and baseColor tints the play, pause and
     * stop icons and the title and time texts. The initial values stay in place only if the
     * toolbar theme attribute does not resolve.
     */
    private int swatchColor;
    private int baseColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind a second time. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * These flags gate both the context menu entries and their handlers. With the values set here,
     * the menu offers only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled on each blinker tick to alternate the time text between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so its callbacks run on the UI thread; the info callbacks post
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    private int screenRotation = -1;

    /**
     * The last text given to setTrackTitle; it is saved and restored with the instance state and
     * compared against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The track index taken from the "AutoPlayTrack" extra on a fresh start; it is consumed once
     * by refreshPlaylistView or playerConnection and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a quick second message replaces the text of the first instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /* *********************************************************** *
        Inner Classes
     * *********************************************************** */

    final class CacheSyncTask extends AsyncTask {

        Radio24803 host;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles the cache records of every playlist item with the files on disk and with the
         * service's playback state. It returns Boolean.TRUE when any record changed, so
         * onPostExecute knows whether to redraw the rows.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // Without a playlist or a bound cache service the loop is skipped and the result is
            // false.
            if (host.playlist != null && host.audioCacheService != null) {
                boolean cachePermitted = CachePolicy.isStorageAvailable();
                boolean downloadPermitted = CachePolicy.isDownloadAllowed();
                if (host.audioService != null) {
                    // Only when the service plays this same playlist does its current item count;
                    // otherwise an empty placeholder item is compared, and the current-track
                    // branch below is skipped anyway.
                    boolean serviceOnThisList = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem curItem = (serviceOnThisList) ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = host.playlist.size();
                    // The bound is read once before the loop, and the loop also checks isCancelled
                    // so a cancel from onStop ends it between items.
                    for (int idx = 0; idx < itemCount && !isCancelled(); idx++) {
                        boolean isCurrent = false;
                        AudioItem item = host.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrent = item.isSameAs(curItem);
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                boolean missing = false;
                                // An entry marked available is downgraded when caching is not
                                // permitted, it has no file name, or its file no longer exists
                                // under the cache path.
                                if (cacheItem.available) {
                                    if (!cachePermitted || host.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        missing = true;
                                    }
                                    if (missing) {
                                        host.audioCacheService.setAvailable(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cachePermitted || host.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        missing = true;
                                    }
                                    if (missing) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        host.audioCacheService.setAvailable(uri, true);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start their download only when downloads are
                                // permitted and the item is a downloadable, non-live source.
                                if (downloadPermitted && state == CacheItem.CacheState.QUEUED) {
                                    boolean isUrl = item.isDownloadable();
                                    if (isUrl && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceOnThisList || !isCurrent) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state
                            // continues to the next item without setting the change flag.
                            if (serviceOnThisList && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }

                } else {
                    // With no playback service bound, only file availability is reconciled; no
                    // downloads start and no playback status changes.
                    int itemCount = host.playlist.size();
                    for (int idx = 0; idx < itemCount && !isCancelled(); idx++) {
                        AudioItem item = host.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean missing = false;
                                    if (!cachePermitted || host.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        missing = true;
                                    }
                                    if (missing) {
                                        host.audioCacheService.setAvailable(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean missing = false;
                                    if (!cachePermitted || host.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        missing = true;
                                    }
                                    if (missing) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        host.audioCacheService.setAvailable(uri, true);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        /**
         * Runs on the UI thread after doInBackground and redraws every row only if something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled()) {
                if (playlistChanged && host.recycler != null) {
                    RecyclerView.Adapter adapter = host.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    };

    /**
     * Registered in onStart for the five playback broadcast actions, and updates the controls,
     * title and time text from each one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless a bound service is playing this page's playlist,
            // so another page's playback never touches these controls.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing (NullPointerException) or names no
                // PlaybackState constant (IllegalArgumentException).
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Stopped:
                        // seekBar is re-found because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stops the pause blink and forces the time visible, because the blinker
                        // may have left it invisible.
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker alternates the time text between visible and
                        // invisible.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // A track that is being prepared already shows the pause button and the
                    // service's now-playing text, with the position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Every row is redrawn after any state change so each row's playback state follows
                // the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar and the formatted time text;
                // without a seek bar only the text is updated.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track.
                String statusText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (Radio24803.this.statusText != null && !Radio24803.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusText);

            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Receives the playlist manager's results and swaps the loaded or expanded playlist into the
     * page and, when it is free or on this list, into the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceOnThisList is computed before playlist is replaced because it compares
                // against the old list. A service with no playlist also counts as free, and it
                // adopts the new list.
                boolean serviceOnThisList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceOnThisList = true;
                }
                // Repeat carries over from the current list on load. Shuffle comes from getPlaylistMode(), not
                // from the loaded file.
                Playlist.RepeatMode repeatModeValue = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeValue = getPlaylistMode();
                // The manager publishes its result through a static holder, not through the
                // intent; null means nothing usable arrived, and the page keeps its current
                // playlist.
                Playlist newList = Radio24803_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;
                    // updatePlaylist runs before refreshPlaylistView so the service's current
                    // track and state are copied into the new list before the rows draw from it.
                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is written back at once through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // When a load lands while the service is paused on this list, the pause blink
                    // is restarted.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the page falls back to expanding one from its
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except there is no explicit save here, because expandPlaylist
                // asks the manager to save after expanding.
                boolean serviceOnThisList = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceOnThisList = true;
                }
                Playlist.RepeatMode repeatModeValue = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeValue = getPlaylistMode();
                Playlist newList = Radio24803_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatModeValue;
                    playlist.shuffleMode = shuffleModeValue;
                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator stops even when no new list arrived.
                stopRefreshSpin();
            } else if ("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error affects the page, by stopping the refresh indicator;
                // save and load errors are ignored. A status string that names no PlaylistStatus
                // makes valueOf throw.
                String statusStr = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                    }
                }
            }
        }
    }


    /* *********************************************************** *
        Instance Methods
     * *********************************************************** */

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the content ad layout after the base class's own delayed-load step.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position, so onContextItemSelected knows the row,
        // and its group id selects the action. An invalid position adds no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, since a device without it cannot ring.
            if (ringtoneAllowed && hasPhoneHardware()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 marks an entry that was not added by onCreateItemContextMenu, so it
        // goes to the base class.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group ids match the ones used when the menu was built; a handled group that falls
        // through to break still returns true at the end.
        int group = item.getGroupId();
        switch (group) {
            // Download
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {
                        boolean isUrl = cacheItem.isDownloadable();
                        if (isUrl && !cacheItem.type.isLiveStream()) {
                            // When the cache service is not bound, the same download is requested
                            // by starting AudioCacheService with the DOWNLOAD action and AUTOPLAY
                            // set to false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            // Cancel download
            case 13:
                if (audioCacheService != null && playlist != null) {
                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {
                        audioCacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            // Download and play
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {
                        boolean isUrl = cacheItem.isDownloadable();
                        if (isUrl && !cacheItem.type.isLiveStream()) {
                            // A fresh request code for each call keeps the PendingIntents
                            // distinct, because PendingIntents with an equal intent and the same
                            // request code would be reused.
                            int requestCode = IdGenerator.next();
                            String trackTitle = cacheItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24803_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio24803_PlaylistManager.createLoadIntent(this, "Radio24803_playlist.json");
                            // The audio service receives a PendingIntent wrapping the manager's
                            // load intent for this page's playlist file.
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The play intent is wrapped so the cache service can fire it later.
                            // The null branch shows an error toast, but the item still counts as
                            // handled.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Delete cached file
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(listIndex);
                    if (cacheItem != null) {
                        // Deleting uses the bound service when present and falls back to the
                        // DELETE action intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(cacheItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Share
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(listIndex);
                        if (track != null) {
                            // getNowPlayingText never returns null, so an empty result means the
                            // item had neither a title nor a URI, and the station name is used
                            // instead.
                            String text = getNowPlayingText(track);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                    // Share counts as handled even when no intent was built, because a toast has
                    // already explained why.
                    return true;
                }
                break;

            // Set as ringtone
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings permission must be held before storage permission is asked
                    // for. Without it, the settings dialog is shown first, and onActivityResult
                    // resumes the flow.
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(1, listIndex);
                    } else {
                        showSettingsPermissionDialog(1, listIndex);
                    }
                    return true;
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(2, listIndex);
                    } else {
                        showSettingsPermissionDialog(2, listIndex);
                    }
                    return true;
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(3, listIndex);
                    } else {
                        showSettingsPermissionDialog(3, listIndex);
                    }
                    return true;
                }
                break;
            // Pause
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause only acts when the service holds this playlist and the row is its
                    // current track; other rows fall through to the final return true.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            // Play
            case 14:
            // Both play groups start the row's track the same way.
            case 15:
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Reset playback position
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the current track the service rewinds and its cached progress is zeroed;
                    // for any other row only the cached progress is zeroed, which requires the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(listIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(listIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Track info
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(listIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds share text from the item's fields. For example, title "Song", artist "Band", empty
     * album and year "1999" give "Song (Band, 1999)", plus " " and the URI when isUrl() holds, all
     * wrapped in listening_to. An item without a title yields just its URI, and a null item yields
     * "".
     */
    private String getNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                statusText = trackTitle;
                String podcastTitle = item.artist;
                String episodeTitle = item.album;
                String description = item.year;
                boolean hasPodcastTitle = podcastTitle != null
                        && podcastTitle.length() > 0;
                boolean hasEpisodeTitle = episodeTitle != null
                        && episodeTitle.length() > 0;
                boolean hasDescription = description != null
                        && description.length() > 0;
                // The parenthesis only appears when at least one of artist, album or year is
                // non-empty, and those present are joined with ", " in that order.
                if (hasPodcastTitle || hasEpisodeTitle || hasDescription) {

                    statusText = statusText + " (";
                    if (hasPodcastTitle) {
                        statusText = statusText + podcastTitle;
                        if (hasEpisodeTitle) {
                            statusText = statusText + ", " + episodeTitle;
                        }
                        if (hasDescription) {
                            statusText = statusText + ", " + description;
                        }
                    } else if (hasEpisodeTitle) {
                        statusText = statusText + episodeTitle;
                        if (hasDescription) {
                            statusText = statusText + ", " + description;
                        }
                    } else if (hasDescription) {
                        statusText = statusText + description;
                    }
                    statusText = statusText + ")";
                }
                if (item.isUrl()) {
                    if (statusText.length() > 0) {
                        statusText = statusText + " ";
                    }
                    statusText = statusText + item.uri;
                }

            } else {
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    statusText = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test its length for a fallback.
        if (statusText.length() > 0) {
            statusText = getString(R.string.listening_to, statusText);
        }
        return statusText;
    }

    private boolean canWriteSettings() {
        boolean allowed = true;
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private void requestPermissionAndSetAs(int requestCode, int listIndex) {
        // The request is stored first, because every path below finishes asynchronously and reads
        // these fields later.
        pendingRequestCode = requestCode;
        pendingItemId = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request goes through this page's own
            // dialog first; a No or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio24803.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });

            } else {
                // The request code equals the set-as type, so onRequestPermissionsResult knows
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared.
            switch (requestCode) {
                case 1:
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * maxAge is passed in milliseconds; onCreate passes 0 when state is being restored and
     * 86400000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.LOAD", null, this, Radio24803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24803_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system screen that grants the write-settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Once write-settings is granted the flow resumes and may now ask for storage
                // permission; a refusal drops the pending request.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestPermissionAndSetAs(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm. A denial does nothing, and
        // the pending request is cleared for every code, including ones passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio24803TrackInfoListener, Radio24803ShowInfoRunnable).
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        // The saved scroll offset is reset too, so a new result opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections
     * onPrepareDialog(2) hides.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
    }

    /**
     * Puts the title into a track-info dialog that is already showing. Its other sections are
     * filled by onPrepareDialog(2) when showDialog follows.
     */
    void refreshTrackInfoView() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * Called from the info callbacks, possibly off the UI thread; it clears the running task and
     * pending track at once, then posts the dialog changes to the handler.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog is shown.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    // The empty marker is compared by reference; in that case only the item title
                    // is shown and the stream section stays empty and hidden.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // For example, item title "Radio A" and song "Tune" give "Radio A", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate then follow, one per line.
                        trackInfoShoutcast = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog(2), because
                    // onPrepareDialog(2) fills the dialog only while it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });

        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showSettingsPermissionDialog(final int requestCode, final int listIndex) {
        // Like requestPermissionAndSetAs, the request is stored before the dialog so it survives
        // the trip to the settings screen.
        pendingRequestCode = requestCode;
        pendingItemId = listIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                @SuppressLint("InlinedApi") Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                                // Request code 50 routes the return from this screen to
                                // onActivityResult.
                                startActivityForResult(permissionRequestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio24803_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The music controls are inflated from a ViewStub at runtime.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is given the radio controls layout before it is inflated; if inflation
            // yields nothing, the stub is hidden.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            boolean success = viewStub.inflate() != null;
            if (!success) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found after the stub is inflated, since they live in the inflated
        // controls.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean restoring = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring, which forces a fresh load below.
            if (pendingTrack != null) {
                restoring = true;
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
                // The restored title is shown at once, before any service is bound.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating after rotation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, no second load is started; the playlist arrives
        // through the receiver instead.
        boolean managerLoading = Radio24803_PlaylistManager.isLoading(this);

        boolean shouldExpand = false;

        if (!managerLoading) {
            shouldExpand = Playlist.isExpandable(this, R.array.Radio24803_track_types, R.array.Radio24803_track_files);
            playlistExpandable = shouldExpand;
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Restoring a dialog or a pending fetch passes max age 0; a plain start accepts a
                // saved playlist up to one day (86400000 ms) old.
                if (showingTrackInfo) {
                    maxAge = 0;
                } else {
                    if (restoring) {
                        maxAge = 0;
                    } else {
                        maxAge = 86400000L;
                    }
                }
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // shuffle taken from getPlaylistMode and repeat off.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24803/radio_playlist_249763_137436_24803";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio24803_track_files, R.array.Radio24803_track_titles, R.array.Radio24803_track_descriptions, R.array.Radio24803_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start while the manager is busy recomputes expandability; a recreation
            // keeps the flags restored from the bundle.
            boolean recreate = savedInstanceState == null;
            if (recreate) {
                shouldExpand = Playlist.isExpandable(this, R.array.Radio24803_track_types, R.array.Radio24803_track_files);
                playlistExpandable = shouldExpand;
                needRefreshAction = playlistExpandable;
            }
            if (Radio24803_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this page is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is answered by the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding sends the START action with the player type extra; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The page also binds the audio cache, whose connection merges its cache file.
        if (!cacheBound) {
            // bindService returns false when binding fails, so cacheBound stays false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            // The default category is added to each filter alongside its actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from the service reference currently held; it does nothing until
        // a service is known and playing this list.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, onRestart acts on the manager's last status: EXPANDED re-expands,
        // and SAVED reloads with a one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24803_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Creates the menu items. Saves a reference to the refresh menu item
     * if present and starts its progress indicator when one is pending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is promoted to an always-visible action with its own icon, or removed when hidden.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh indicator that was requested before the menu existed.
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshSpin() {
        // Without a menu item yet, only the request is recorded; onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Prepare options menu before it is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred, skipping the no_track placeholder,
                // and the current item's URI is appended when it is a URL.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isUrl = currentItem.isUrl();
                        if (isUrl) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // With no service track, the page's own current item supplies the text, if
                    // there is one.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getNowPlayingText(currentItem);
                    }
                }
                // A text that is still empty falls back to the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Shuffle items leave success false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            case R.id.refresh:
                // Saves the scroll and playback state before the list is rebuilt by expanding.
                savePlaylistState();
                expandPlaylist();
                success = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Button click handler.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this page's playlist to the service and starts its current
                        // index, or index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only when it plays this list;
                    // otherwise they only move the page's own index and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Each tap of the shuffle indicator flips between SEQUENTIAL and SHUFFLE and
                    // confirms the new mode with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a missing playlist or mode counting as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }

        }
    }

    /**
     * Creates the dialogs: 2 shows the track info, 3 is the progress
     * dialog shown while the track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and forgets the
                        // pending track, so a late result has nothing to show it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because the dialog is filled later in
                // onPrepareDialog(2).
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag so the dialog is not re-shown
                                // after recreation.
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
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Fills in the track info dialog, or starts the lookup of the track info
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // For a live stream, the status page is fetched only when the URI differs from
                    // lastFetchedHtml; otherwise the info dialog opens with no stream details.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            // The stream's status page goes to showTrackInfo; a page that is no
                            // status page is remembered in lastFetchedHtml.
                            StreamInfoTask htmlTask = new StreamInfoTask(new Radio24803DownloadListener(this, track));
                            infoTask = htmlTask;
                            htmlTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                        break;
                    }
                    // Non-live tracks have their tags read, from the app's assets or over HTTP.
                    pendingTrack = track;
                    // The file's tags (artist, album, year) fill the dialog.
                    TrackInfoListener tagNotifier = new Radio24803TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagNotifier);
                        infoTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when it has one;
                            // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is a URI read by the HTTP info task.
                        HttpInfoTask streamTask = new HttpInfoTask(tagNotifier);
                        infoTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                } else if (handler != null) {
                    // Nothing to fetch: the progress dialog closes with unable_to_get_track_info
                    // (Radio24803ErrorRunnable).
                    handler.post(new Radio24803ErrorRunnable(this));
                }
                break;
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title falls back to the track_has_no_title string.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider line and text are shown together when
                        // its value is non-empty and all hidden otherwise; artist, album, year,
                        // stream and description follow the same pattern.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descHeader = trackInfoView.findViewById(R.id.description_heading);
                        View descLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHeader != null) {
                                descHeader.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);

                                // The scroll is posted because the text's new height is only laid
                                // out after this call; scrolling now would be clamped.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }
                            }

                        } else {
                            if (descHeader != null) {
                                descHeader.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descText != null) {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page saves the list scroll and the playback state to preferences.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * A named preferences file for repeat and shuffle, separate from getPreferences, which holds
     * the scroll index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingTrack is saved only when a fetch is running; its presence on restore marks the
        // page as restoring.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastFetchedHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the older value is saved as is.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected  void onToolbarSwatchReady(int argbVibrantSwatch, int argbToolbarColor) {
        // A swatch of -1 keeps the controls' current background.
        if (argbVibrantSwatch != -1) {
            swatchColor = argbVibrantSwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(argbToolbarColor);
    }

    // -1 means no toolbar color was given; the toolbar theme's color is used then.
    private void applyToolbarColors(int argbToolbarColor) {
        // With -1, the tint comes from the toolbar theme's icon color; if the theme does not
        // resolve, the previous baseColor stays.
        if (argbToolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                argbToolbarColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, themeId));
                baseColor = argbToolbarColor;
            }
        } else {
            baseColor = argbToolbarColor;
        }
        themedColor = baseColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // themedColor derives an accent from the theme's primary color with baseColor as
            // input; it falls back to baseColor when the theme does not resolve.
            themedColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, themeId), baseColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio24803_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even during a bind still in progress, so no connection leaks.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clears view references and stops the position ticker, so no timer keeps running after
        // the page stops.
        titleText = null;
        seekBar = null;
        if (timeText != null) {
            timeText.removeCallbacks(progressTicker);
        }

        // Stops the pause blink and leaves the time visible.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
        // Also stops the refresh indicator and clears any pending request to start it.
        stopRefreshSpin();
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so later callbacks find
        // nothing to update.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    private String getSoundTypeName(int soundType) {
        int stringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Any type other than notification, ringtone or alarm throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and the service's list is the same
        // as this page's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when playing and the service is on this list; in
        // every other case play is shown.
        boolean showPause = playing && isPlayingThisPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when the title view cannot be found, so it can still be saved
        // and restored.
        this.statusText = statusText;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(statusText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            // The repeat mode is applied to the service, the page's playlist and the stored
            // preference; commit writes the preference synchronously.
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
        // Menu calls pass null text, so they show no toast.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        // The page's playlist and the service's playlist are updated separately, since the service
        // may hold a different list object.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(timeText);
        }
    }


    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when no service is bound, so the row is marked current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Playback starts only when the adapter yields an item and a service is bound.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleText makes updatePlaybackUi, which sets the title only when titleText
            // is null, write the service's now-playing text.
            titleText = null;

            // When not bound, the page binds with the same play intent, and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setMediaAs(int listIndex, int mediaType) {
        // Setting a sound needs mounted external storage; live streams are refused, and a ringtone
        // also needs phone hardware.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem sourceItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listIndex)) {
                    sourceItem = playlist.getItem(listIndex);
                }
                if (sourceItem != null) {
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the sound type.
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", sourceItem);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mediaType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneHardware() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no phone.
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }
        return phone;
    }

    private boolean isNewHtml(String newHtml) {
        // A null URI is never new; otherwise any URI that differs from lastFetchedHtml is new.
        boolean isNew = newHtml != null && !newHtml.equals(lastFetchedHtml);
        return isNew;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created lazily with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24803_PlaylistManager.class);
        // The manager's holder receives a playlist built with this page's id and modes but no
        // track resources; the manager fills it from the resource array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24803/radio_playlist_249763_137436_24803";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist newList = builder.build();

        Radio24803_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24803_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24803_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24803_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24803_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24803_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler need not save again.
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh indicator spins until an expanded or error broadcast stops it.
        startRefreshSpin();
    }

    private void refreshPlaylistView() {

        if (recycler == null) return;

        // The first call creates the adapter; later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24803));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position saved by savePlaylistState is restored, defaulting to the top.
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped, or paused on another list, so a
            // track already playing is not interrupted. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist audioList = audioService.getPlaylist();
                boolean serviceOnThisList = playlist.isSameAs(audioList);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceOnThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioList = audioService.getPlaylist();
                boolean serviceOnThisList = playlist.isSameAs(audioList);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceOnThisList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void updatePlaylist(Playlist newList) {
        // Does nothing until a service is bound. Without a service playlist, the new list is
        // simply handed to the service.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // When the service's list matches neither the page's list nor the new one, the
                // service keeps playing its own list untouched.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current index is trusted only if it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first by identity and then by URI.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unmatched track leaves the new list's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode==null) {
            // Shuffle is taken from the page's playlist first, then from the service, and defaults
            // to SEQUENTIAL.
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

    private static String getEventName() {
        // Always yields "radio_event".
        String element = "Radio".toLowerCase();
        String event = element + "_event";
        return event;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceReference; a null result leaves
            // most of the code below skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                // A service without a playlist adopts this page's.
                if (audioList == null || audioList.size() == 0) {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioList)) {
                    // When the service plays the same list, the page adopts the service's object,
                    // so both share one current index and state.
                    playlist = audioList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioList);
                    }
                }
                // A pending auto-play request runs here once the service is known, then it is
                // consumed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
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
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is switched first, and then this page's cache file is merged into it.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24803_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playerHelper = null;
        }
    };


    /**
     * Does nothing unless a bound service is playing this page's playlist.
     */
    private void updatePlaybackUi() {
        boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (audioService != null && playingThisPlaylist) {
            if (audioService.hasTrack()) {
                // The title is written only when no title view is held, which playTrack arranges
                // by clearing titleText.
                if (titleText==null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                // A position of -1 shows as 0:00.
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                // While playing, the ticker is restarted with a one-second delay; removing it
                // first avoids running two tickers.
                if (audioService.isPlaying()) {
                    if (timeText != null) {
                        timeText.removeCallbacks(progressTicker);
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24803.PlaylistManager.action.SAVE", null, this, Radio24803_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24803_playlist.json");
        // The manager reads the playlist from its static holder, so it is set before the SAVE
        // action starts; the result comes back as PLAYLIST_SAVED.
        Radio24803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the service position, updates the seek bar and time, and re-posts
            // itself after 1000 ms only while the service plays, so a stop or pause ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }

                } else {
                    // Without a seek bar, only the time text is updated, and it schedules the next
                    // tick.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; the callers stop the
            // blinker and force the text visible when playback resumes or stops.
            if (timeText != null) {
                if (blinkState == true) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

}
