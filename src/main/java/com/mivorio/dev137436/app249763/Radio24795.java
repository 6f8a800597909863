/*
 * Shows a playlist of audio items in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist either comes
 * straight from array resources or, when it is expandable, from Radio24795_PlaylistManager, which
 * loads, expands and saves it in the background. The manager hands each result over through its
 * static current-playlist slot and reports back with local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver, the once-a-second positionUpdater and
 * blinkTimer keep the controls in step with the service. Services are bound and receivers
 * registered in onStart and released in onStop, so most handlers allow for a null service,
 * playlist or view. Context menu entries open a track-info dialog filled by background tasks, set
 * ringtones after permission requests, share text and manage the audio cache.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

/**
 * Serves as the click listener for its own buttons and as the adapter's item-click and
 * context-menu listener. A row tap arrives in onItemClick, and a long press builds its menu in
 * onCreateItemContextMenu and is handled in onContextItemSelected.
 */
public class Radio24795 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * getEventName lowercases this and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static final String EVENT_TYPE = "Radio";
    /**
     * File name given to the playlist manager for every load, save and expand request, and to
     * createLoadIntent for the play-online path, so all of them work on the same stored list.
     */
    private static final String PLAYLIST_FILE = "Radio24795_playlist.json";
    /**
     * Id set on each playlist this activity builds, both the one built from resources in onCreate
     * and the shell that expandPlaylist hands to the manager.
     */
    private static final String PLAYLIST_ID = "Radio24795/radio_playlist_249763_137436_24795";
    private static final String DEFAULT_THEME = "material";
    /**
     * Extra that carries the chosen track index in every play intent sent to AudioService from
     * this activity.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app249763.extra.TRACK_INDEX";
    /**
     * savePlaylistIndex writes all three keys in onPause. Only KEY_PLAYLIST_INDEX is read back
     * here, in refreshAdapter, to restore the list's scroll position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_INDEX = "listIndex";

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * These values tag the pending permission type and are also used as the request codes passed
     * to ActivityCompat.requestPermissions, which is why onRequestPermissionsResult switches on
     * them.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
     * holds the track index that onCreateItemContextMenu passed to menu.add.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PLAY_ONLINE = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_SETPROGRESS = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REMOVE = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached for DEFAULT_THEME.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady when a primary swatch color arrives, and used there as the
     * controls bar background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until the first
     * connection, so play actions before then do nothing.
     */
    private AudioService audioService;

    // Broadcast and other receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the result of bindService in onStart and again on connection, so a failed bind
     * leaves it false and onStop does not try to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader.CacheListener cacheObserver;

    /**
     * Cancelled and dropped in onStop, so its loop ends at the next isCancelled check and
     * onPostExecute skips the refresh.
     */
    private MetadataLoadTask metadataTask;

    // Dialog data
    private boolean retainingInstance;
    /**
     * True while the track-info dialog should be visible. It is saved in the instance state and
     * cleared by the dialog's OK and cancel listeners, so a closed dialog is not reopened after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog, updateTrackInfoViews and onSaveInstanceState
     * read its children, and each null-checks it first.
     */
    private View trackInfoView;
    /**
     * Texts for the five dialog sections plus the title; onPrepareDialog hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is saved in onSaveInstanceState, restored in
     * onCreate and reapplied in onPrepareDialog through a post.
     */
    int trackInfoScrollY;

    // Background task for getting track info
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * URI that isNewBadHtml compares against; a live stream with this URI skips the network fetch.
     * The volatile marking makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    // If the current playlist can be loaded and saved, rather than create from
    // files, then that is indicated by this member.
    private boolean playlistExpandable;

    // Save/restore these fields in some cases
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Requests playing track 0 once the service and playlist are both ready; onCreate resets it to
     * false, and refreshAdapter or onServiceConnected clears it after acting on it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the menu has not been built or the refresh item was removed, which is what
     * makes updateRefreshMenu defer to refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    // User interface elements
    private SeekBar seekBar;
    private TextView timeCurrentView;

    // "Currently playing" fields
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Passed to StationNames.getName for the share text when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * Both fields are -1 when no permission request is pending. They carry the menu type and track
     * across the permission dialogs, the system settings screen and the results.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType listenMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of stacking.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme overwrites both colors when a toolbar theme resolves or a color is passed
     * in; otherwise these starting values are used for tinting.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set before bindService returns, so onStart does not bind twice while a
     * connection is pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching context handlers return early.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity; showTrackInfo and
     * onPrepareDialog post to it to defer dialog work until the current call returns.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection it takes the service, updates the controls, shares the playlist with the
     * service and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get can yield null; the
            // checks below allow for that.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Returns early unless this activity's playlist is already the service's, so the first
            // connection may leave the controls untouched.
            refreshPlaybackUi();

            if (audioService != null) {
                // Restarts the blinking elapsed time when the service is paused on this playlist,
                // matching what the Paused broadcast does.
                if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The playlist is handed to the service only when the service has none or an empty
            // one. When the service holds an equal playlist, the service's instance is adopted so
            // the list shows its current index and state. A different playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist old = audioService.getPlaylist();
                if (old == null || old.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(old)) {
                    playlist = old;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(old);
                    }
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both flags are cleared afterwards so a later reconnection does not
                // start playback again.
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
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
            IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            String accountFileName = "audio_cache.dat";
            // loadAndMerge runs after changeCache, so it works against the cache that was just
            // selected.
            audioCacheService.changeCache(accountFileName);
            final String cacheFilename = "Radio24795_cache.dat";
            audioCacheService.loadAndMerge(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onStart rebinds only while cacheBound is false, so clearing it lets the next start
            // bind again.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips visibility. blinkVisible starts false, so the first tick hides the time,
        // the next shows it, and so on until blinkTimer.stop, after which the callers force it
        // visible.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it on the seek bar and the time text, and reposts itself
     * after 1000 ms only while the service is playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service there is nothing to read, and the loop is not rescheduled.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Writes the track-info dialog state, the pending fetch and the refresh flags under the keys
     * that onCreate reads back; the key names in both methods must match.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only present while a fetch is running, so after recreation onCreate treats a non-null
        // item as a pending track-info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing and its ScrollView exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Restoring happens in onCreate from its bundle, so this only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position and then performs a
     * pending auto-play if the service is bound. It is called whenever this.playlist is replaced.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap in the new playlist so the RecyclerView
        // keeps its adapter and layout manager.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
              this, this,
              playlist,
              R.layout.audio_list_row_radio24795));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePlaylistIndex in onPause; a
            // missing key gives row 0.
            int pos = prefs.getInt(KEY_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback or a pause of this list. Without a service both flags stay
        // set, and onServiceConnected handles them later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean mine = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !mine)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when playback was not started, so the intent's track is tried
                    // only once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean mine = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !mine)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is stored in the playlist first,
     * so even an index the adapter cannot resolve changes the current index before the method
     * returns.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is looked up without a null check on recyclerView, so this needs onCreate to
        // have found the list.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }
        if (selectedItem == null) {
            return;
        }

        // The service must already be bound, because the play action and class come from the
        // service instance. The playlist is handed over first so the index extra refers to this
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra(EXTRA_TRACK_INDEX, index);
            startService(service);
            // Nulling the cached title view makes the next refreshPlaybackUi re-read the
            // now-playing text.
            trackTitleView = null;

            // This branch binds again with the same intent when the reference is still held but
            // the connection was lost; otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so the slot must be set before startService; the manager reports back with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.SAVE", null,
          this, Radio24795_PlaylistManager.class);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio24795_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(service);
    }

    /**
     * Asks the manager to load PLAYLIST_FILE. Callers pass 0 or 24 hours (1000 * 60 * 60 * 24 =
     * 86,400,000 ms) as the MAX_AGE extra; the manager answers with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAgeMillsecs) {
        Intent service = new Intent("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.LOAD", null, this,
          Radio24795_PlaylistManager.class);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillsecs);
        startService(service);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. When the menu does not
     * exist yet, the request is remembered in refreshProgressPending for onCreateOptionsMenu.
     */
    private void updateRefreshMenu() {
        boolean startProgress = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgress = true;
        }

        this.refreshProgressPending = startProgress;
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later onCreateOptionsMenu
     * does not restart it.
     */
    private void stopRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshProgressPending = false;
    }

    /**
     * Rebuilds the playlist from the four resource arrays in the background. An empty shell
     * carrying the id, modes and owner is put in the manager's static slot, the resource ids
     * travel as extras, and SAVE_AFTER_EXPANDING makes the manager store the result; the reply is
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Radio24795_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shell takes the current shuffle mode but a fixed repeat mode of OFF; the receiver
        // later copies the previous repeat mode onto the result.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio24795_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio24795_track_files);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio24795_track_titles);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio24795_track_descriptions);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio24795_track_types);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        service.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        // Starts the progress indicator now; stopRefreshMenu ends it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        updateRefreshMenu();
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist matches neither the current list nor the new one, the method
        // returns without touching the service. With no previous service playlist the new list is
        // simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.ensureLoaded();
                // When the service list already matches this.playlist, the index fix-up is skipped
                // and only the playback state is copied.
                if (!old.matches(this.playlist)) {
                    if (!old.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = old.getCurrentIndex();
                    // The index is recomputed when the old list has none or its item differs from
                    // what the service plays. The service's current item is looked up in the new
                    // list by item first and by URI second, giving -1 if both fail.
                    if (currentIndex == -1 ||
                      !AudioItem.areSame(old.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new list in every case that reaches this point, so later
            // isSameAs checks compare against it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors service events in the controls, but only while this activity's playlist is the
     * service's; events about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name, so the service must send an exact
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its title, show the pause button, stop
                    // blinking and reset the progress display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi restarts the once-a-second position loop, since the
                        // loop stops itself while not playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar is looked up lazily here, so it can be reset even if it was
                        // never found earlier.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no_track text, so that
                        // message stays visible after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Paused: {
                        // Shows the play button and starts blinking the elapsed time until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after each state change so per-row play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which shows as the start of the
                // track.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                      statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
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

            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies results from the playlist manager. The playlist arrives through the manager's static
     * slot, not the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean activeList = false;
                if (audioService != null) {
                    // Computed before this.playlist is replaced: the list is treated as active
                    // when the service has no playlist or holds one equal to the previous local
                    // list.
                    Playlist old = audioService.getPlaylist();
                    activeList = (old == null || old.isSameAs(playlist));
                }

                // A loaded list keeps the current repeat mode and takes the shuffle mode from
                // currentShuffleMode, whatever the file stored.
                Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is swapped, so it comes from the
                // old local list, then the service, then SEQUENTIAL.
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();
                // A null result leaves the current playlist and screen unchanged.
                Playlist loadedPlaylist = Radio24795_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // The service state is synced before refreshAdapter, so the adapter and any
                    // auto-play see the carried-over index and state.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The freshly loaded list is written back at once through the manager.
                    savePlaylist();

                    // activeList can only be true when audioService was non-null above, so the
                    // service is known to exist here.
                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        // A paused service restarts the blinking time, as in onServiceConnected.
                        if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or unusable stored list is rebuilt from the resources, which also
                // saves it because of SAVE_AFTER_EXPANDING.
                expandPlaylist();

            } else if ("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the immediate save, because the expand
                // request already asked the manager to save.
                boolean activeList = false;
                if (audioService != null) {
                    Playlist old = audioService.getPlaylist();
                    activeList = (old == null || old.isSameAs(playlist));
                }

                Playlist.RepeatMode previousRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Radio24795_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends refresh progress whether or not an expanded playlist was delivered.
                stopRefreshMenu();

            } else if ("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored. Otherwise valueOf requires an exact PlaylistStatus
                // name and throws IllegalArgumentException for any other.
                String stat = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (stat == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(stat);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Only a failed expansion has a visible effect: the refresh progress it
                        // started is stopped.
                        stopRefreshMenu();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, and then sets up the
     * playlist. An expandable list is loaded in the background, a fixed one is built from
     * resources at once, and if the manager is already busy its result broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24795_activity_title);

        // Inflates radio_controls in place of the stub. Passing View.NO_ID to setInflatedId lets
        // the inflated view keep the id it has in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are registered with this activity as listener; onClick tells them apart by
        // view id.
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
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was showing or a fetch was pending before recreation; it
        // forces a playlist load with a maximum age of 0.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys mirror onSaveInstanceState exactly; a renamed key on one side would
            // silently read null, false or 0.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Restores the title text saved with the instance state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check for a few arguments.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not trigger auto-play
        // again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent because its
        // pending result broadcast will deliver the list.
        if (!Radio24795_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded in the background; otherwise the
            // playlist and adapter are set up right away.
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio24795_track_types,
              R.array.Radio24795_track_files);
            // Expandable lists get the refresh action and load with a 0 ms maximum age when dialog
            // state is pending, otherwise 24 hours.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMilliSecs = 0;
                } else {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                    maxAgeMilliSecs = 1000 * 60 * 60 * 24;//24 hours
                }
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Radio24795_track_files, R.array.Radio24795_track_titles,
                  R.array.Radio24795_track_descriptions, R.array.Radio24795_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Playlist is being expanded, or loaded and saved. Initiate refresh action button.
            if (bundle == null) {
                // Only a fresh start recomputes the flags; after recreation the restored values
                // stay.
                needRefreshAction = Playlist.isExpandable(this,
                  R.array.Radio24795_track_types,
                  R.array.Radio24795_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Progress is shown only for expansion, not for a plain load.
            if (Radio24795_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Binds both services and registers the three receivers, each only when not already bound or
     * registered, then refreshes the controls. The matching releases are in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start so a preference change made elsewhere takes effect.
        listenMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3. The action is delivered
            // to the service's onBind, not its start handler, because this intent goes to
            // bindService.
            Intent service = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this,
              AudioService.class);
            service.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind leaves cacheBound false.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles; an action added to the
            // receiver must also be added here.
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
            // The filter lists every action that PlaylistManagerReceiver compares against.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls now in case the service connection already exists.
        refreshPlaybackUi();
    }

    /**
     * On return from the background, an expandable list is refreshed from the manager's last
     * status: EXPANDED re-expands from resources and SAVED reloads with a 24-hour maximum age.
     * Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24795_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillsecs = 1000 * 60 * 60 * 24;  // 24 hours
                startPlaylistLoad(maxAgeMillsecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and the playlist's state and index each time the screen loses
        // focus.
        savePlaylistIndex();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps the refresh item
     * only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Keeping a reference to the refresh item is what lets updateRefreshMenu expand it. A
        // progress request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                updateRefreshMenu();
            }
        } else {
            // Dropping the reference makes later updateRefreshMenu calls defer instead of touching
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The request codes are the MENU_ constants passed by requestRingtonePermission. A grant sets
     * the pending track as the matching sound type, and the pending fields are cleared after any
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the first fully visible row and the playlist's playback state and current index in
     * this activity's preferences; refreshAdapter reads the row back.
     */
    private void savePlaylistIndex() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as
            // row 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_PLAYLIST_INDEX, firstPosition);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preference file holding the chosen shuffle and repeat modes under PLAYLIST_MODE
        // and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = null;
        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    /**
     * Sets the shuffle mode on the local playlist and the service's playlist, which may be the
     * same object, persists it, and shows the message if one is given. Menu callers pass null, so
     * no toast appears for them.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and on the local playlist, persists it under
     * REPEAT_MODE, and toasts only a non-empty message.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds an equal
     * playlist; most playback UI updates depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
          playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service, but only for this
     * activity's own playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // Re-reads the title only after playTrack or onStop nulled the cached view, so a title
            // set by a broadcast is not overwritten.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String time;
            if (position != -1) {
                time = TimeFormatter.format(position);
            } else {
                time = "0:00";
            }
            setTimeText(time);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting keeps a single positionUpdater chain even when this
                    // runs repeatedly.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Swaps the play and pause buttons. Playing is forced false when this playlist is not the
     * service's, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name or while the cache service is unbound; otherwise it checks
     * the file at the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
          && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * metadata task, unbinds both services, unregisters all receivers and resets view state so
     * onStart can start cleanly.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio24795_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // serviceBinding covers a bind that has not connected yet; it must be unbound too, or the
        // connection would leak.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces refreshPlaybackUi to re-read the title after the next start.
        trackTitleView = null;

        if (timeCurrentView != null) {
            // Stops the position loop so it does not run while the activity is stopped.
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        seekBar = null;

        // Clears any deferred progress so a restart does not show a refresh spinner for a request
        // that is not running.
        stopRefreshMenu();
    }

    private static String getEventName() {
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: the title with non-empty artist, album and year in
     * parentheses, plus the URI for URL items. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A non-empty result is wrapped in the listening_to string;
     * an empty one is returned as is.
     */
    private String buildListeningText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String yearReleased = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYearReleased = yearReleased != null && yearReleased.length() > 0;
                if (haveArtist || haveAlbum || haveYearReleased) {
                    itemText = title + " (";
                    if (haveArtist) {
                        itemText += artist;
                        if (haveAlbum) {
                            itemText += ", " + album;
                        }
                        if (haveYearReleased) {
                            itemText += ", " + yearReleased;
                        }
                    } else if (haveAlbum) {
                        itemText += album;
                        if (haveYearReleased) {
                            itemText += ", " + yearReleased;
                        }
                    } else if (haveYearReleased) {
                        itemText += yearReleased;
                    }
                    itemText += ")";
                } else {
                    itemText = title;
                }
                if (item.isUrl()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                // Without a title, the URI alone is used. An empty text is returned unformatted.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * Before Android M no special permission is needed, so it returns true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * After the system write-settings screen returns, a granted permission continues with the
     * storage permission step for the saved menu type and track; a refusal forgets the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two dialogs once per id; onPrepareDialog fills or starts them each time
     * showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener infoDialogListener = new DialogInterface.OnClickListener() {
                    // Both the OK button and cancel clear the flag, so a dismissed dialog is not
                    // reopened after a recreation.
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, infoDialogListener)
                  .setOnCancelListener(onCancelListener)
                  .create();
            }

            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one instead of reusing this instance.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the background fetch behind
     * the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog stays as it is when the flag is false or the view is missing.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // An empty title is replaced by track_has_no_title, so the title line is never
                    // blank.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View headerView;
                View lineView;

                // Each of the five sections (artist, album, year, stream status, description) is
                // shown with its heading and divider when its text is non-empty, and otherwise
                // hidden as a whole.
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text; it is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                // onPrepareDialog runs on every showDialog, including the automatic re-show after
                // rotation. If no item is pending, for example after the fetch was cancelled, the
                // dialog is removed through a post so the removal happens after this prepare call
                // returns, and unable_to_get_track_info is shown (Radio24795ErrorRunnable).
                if (pendingItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio24795ErrorRunnable(this));
                    }
                    return;
                }

                final AudioItem item = pendingItem;
                // Live streams use the stream-info fetch unless their URI equals lastBadHtml, in
                // which case empty info is shown at once without a network request.
                if (item.type.isLiveStream()) {
                    boolean differentBadHtml = isNewBadHtml(item.uri);
                    if (differentBadHtml) {
                        pendingItem = item;
                        // The stream's status goes to showTrackInfo; a page that is no status
                        // page is remembered in lastBadHtml.
                        StreamInfoTask.DownloadListener2 callback = new Radio24795DownloadListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfo2 info = TrackInfo2.empty();
                        showTrackInfo(item, info);
                    }
                } else { // not streaming
                    pendingItem = item;
                    // The file's tags (artist, album, year) fill the dialog.
                    TrackInfoListener callback = new Radio24795TrackInfoListener(this, item);

                    // Asset items read their tags from an asset file descriptor. Others are
                    // fetched by URI with HttpInfoTask.
                    if (item.isAsset()) { // from assets directory
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String root = item.uri;
                            String assetFileName;
                            // The asset path is the playlist folder joined to the item's URI, for
                            // example folder "radio" and URI "a.mp3" give "radio/a.mp3"; with no
                            // folder the URI alone is used.
                            String packageDirectory = playlist != null ? playlist.folder : null;
                            if (packageDirectory != null && !"".equals(packageDirectory)) {
                                assetFileName = packageDirectory + "/" + root;
                            } else {
                                assetFileName = root;
                            }
                            AssetManager am = getAssets();
                            // openFd can throw IOException, for example for a missing asset; the
                            // catch then shows the item's own title and description.
                            AssetFileDescriptor descriptor = am.openFd(assetFileName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            // The dialog shows the item's own title and description (Radio24795ShowInfoRunnable).
                            if (mainHandler != null) {
                                mainHandler.post(new Radio24795ShowInfoRunnable(this, item));
                            }
                        }
                    } else { // download to cache
                        HttpInfoTask task = new HttpInfoTask(callback);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }

        }
    }

    /**
     * Receives a fetch result, clears the task and pending item at once, and then on the main
     * handler closes the progress dialog, fills the dialog fields and shows the track-info dialog.
     * The parameter named pendingItem shadows the field, so the field is cleared through this.
     */
    void showTrackInfo(AudioItem pendingItem, TrackInfo2 info) {
        currentTask = null;
        this.pendingItem = null;

        final AudioItem item = pendingItem;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    // Empty or missing info shows only the item's title and description, with
                    // every other section blank and therefore hidden.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                    } else {
                        // Platform line separator; two of them put the song title on its own
                        // paragraph below the item title.
                        final String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder flags = new StringBuilder();
                        // A non-zero status shows as online, zero as offline; the listener, peak,
                        // maximum and bitrate lines follow, one per line.
                        flags.append(getString(info.status != 0 ?
                          R.string.metadata_status_online : R.string.metadata_status_offline));
                        flags.append(eol);
                        flags.append(getString(R.string.metadata_current_listeners,
                          info.currentListeners, info.uniqueListeners));
                        flags.append(eol);
                        flags.append(getString(R.string.metadata_peak_listeners,
                          info.peakListeners));
                        flags.append(eol);
                        flags.append(getString(R.string.metadata_max_listeners,
                          info.maxListeners));
                        flags.append(eol);
                        flags.append(getString(R.string.metadata_bitrate,
                          info.bitrate));

                        trackInfoShoutcast = flags.toString();
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                    }

                    // trackInfoScrollY was reset to 0 above, so the new dialog opens scrolled to
                    // the top.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio24795TrackInfoListener, Radio24795ShowInfoRunnable).
     */
    static void clearTrackInfo(Radio24795 radio) {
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
    static void refreshTrackInfoFields(Radio24795 radio) {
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
    static void updateTrackInfoViews(Radio24795 radio) {
        if (radio.showingTrackInfo && radio.trackInfoView != null) {
            TextView textView = (TextView)radio.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(radio.trackInfoTitle);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, so such a
     * stream shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates; onCreate looks up views in it.
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is stored even when the title view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Routes button clicks by view id: play, pause and stop become service intents, previous and
     * next go to the service or move the local cursor, and the indicators toggle shuffle or cycle
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this playlist to the service and starts from its current index, or index
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                service.putExtra(EXTRA_TRACK_INDEX, index);
                service.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                startService(service);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
                startService(service);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
                startService(service);
            }

        } else if (viewId == R.id.prev) {
            // When this list is not the one playing, previous and next only move the list's own
            // cursor and redraw the rows; nothing is sent to the service.
            if (isPlaylistActive()) {
                Intent service = new Intent(audioService.getPreviousAction(), null, this,
                  audioService.getClass());
                startService(service);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent service = new Intent(audioService.getNextAction(), null, this,
                  audioService.getClass());
                startService(service);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
              playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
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
        // The parent class names come from the activity_000_classes array resource.
        Resources resources = getResources();
        String[] parents = resources.getStringArray(R.array.activity_000_classes);
        return parents;
    }

    /**
     * Handles the refresh, share, shuffle, repeat, go-to-current and stop items. Anything not
     * marked consumed, including the shuffle items, is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean consumed = false;
        switch (itemId) {
            case R.id.refresh: {
                // The scroll position is saved first so it can be restored when the expanded list
                // reaches refreshAdapter.
                savePlaylistIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }

            case R.id.share: {
                String itemName = "";
                // Share text priority: with a track in the service, its now-playing text (unless
                // it is no_track) plus the URI of a URL item; otherwise the local current item
                // through buildListeningText; and if both are empty, the station name.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                        itemName = "";
                    } else {
                        AudioItem currentItem = playlist.getCurrentItem();
                        itemName = buildListeningText(currentItem);
                    }
                } else {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 &&
                      !current.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, current);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (itemName.length() > 0) {
                            itemName += " ";
                        }
                        itemName += currentItem.uri;
                    }
                }
                if (itemName.length() == 0) {
                    String station = StationNames.getName(this, stationIndex);
                    itemName = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemName);
                (this).startActivity(intent);
                return true;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass());
                    startService(service);
                }
                consumed = true;
                break;

            default:
                break;
        }

        // The base class's result is returned for items not handled here.
        if (!consumed) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * A color of -1 takes the primary from the toolbar theme's icon color, any other value is used
     * directly. The accent is derived from the theme's primary and this color, and the play, pause
     * and stop icons plus the title and time texts are tinted.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the theme attribute does not resolve and color is -1, primaryColor keeps its
            // previous value.
            if (resId != 0) {
                int desaturatedColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, resId));
                primaryColor = desaturatedColor;
            }
        } else {
            primaryColor = color;
        }
        this.accentColor = primaryColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the controls bar background unchanged; the secondary color
        // is always handed to applyToolbarTheme, where -1 again means theme colors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(secondaryColor);
    }

    /**
     * The item id is the track index given to menu.add, and the group picks the action. The cases
     * that break fall through to return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_TRACK_INFO: {
                if (this.playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    return true;
                }

                boolean isOnline = audioItem.type.isLiveStream();
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                pendingItem = audioItem;
                showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                return true;
            }

            case GROUP_RINGTONE: {
                if (!ringtoneEnabled) {
                    break;
                }

                // Without permission to write system settings the user is sent to the settings
                // screen first, and onActivityResult resumes the request; with it, the storage
                // permission step follows directly.
                if (canWriteSettings()) {
                    requestRingtonePermission(MENU_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(MENU_RINGTONE, itemId);
                }
                break;
            }

            case GROUP_NOTIFICATION: {
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(MENU_NOTIFICATION, itemId);
                } else {
                    requestWriteSettingsPermission(MENU_NOTIFICATION, itemId);
                }
                break;
            }

            case GROUP_ALARM: {
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(MENU_ALARM, itemId);
                } else {
                    requestWriteSettingsPermission(MENU_ALARM, itemId);
                }
                break;
            }

            case GROUP_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;
                int error = -1;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        error = R.string.error_could_not_get_selected_item;
                    } else {
                        String name = buildListeningText(audioItem);
                        // An item with neither title nor URI falls back to the station name.
                        if (name.length() == 0) {
                            String station = StationNames.getName(this, stationIndex);
                            name = getString(R.string.listening_to, station);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, name);
                    }
                } else {
                    error = R.string.error_no_playlist;
                }
                if (error != -1) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                    return true;
                }

                break;
            }

            case GROUP_SETPROGRESS:
            case GROUP_PLAY: {
                // Both play and set-progress entries start the track through playTrack.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case GROUP_PAUSE: {
                // Pause and stop act only on the current track of this playlist while the service
                // holds it; other rows are ignored and the event is still consumed.
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
                if (!playlist.isCurrentIndex(itemId)) {
                    return true;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent service = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());
                startService(service);
                return true;
            }

            case GROUP_STOP: {
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
                if (!playlist.isCurrentIndex(itemId)) {
                    return true;
                }

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent service = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());
                startService(service);
                return true;
            }

            case GROUP_REMOVE: {
                boolean ok = false;
                if (audioService != null && playlist != null) {
                    // For the current track of the active list the service's position is reset as
                    // well as the cached progress; for other tracks only the cache's stored
                    // progress is set to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        ok = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        ok = true;
                    }
                    if (ok) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case GROUP_DOWNLOAD: {
                boolean ok = true;
                AudioItem audioItem = null;
                if (playlist == null) {
                    ok = false;
                } else {
                    audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are downloaded. The call
                    // goes directly to the bound cache service, or as a DOWNLOAD intent when it is
                    // not bound.
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        ok = false;
                    }
                }
                if (ok) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }

            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            case GROUP_PLAY_ONLINE: {
                boolean ok = true;
                AudioItem audioItem = null;
                if (playlist == null) {
                    ok = false;
                } else {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                        ok = false;
                    }
                }
                if (ok) {
                    // A fresh request code from IdGenerator keeps this PendingIntent distinct from
                    // earlier ones, since PendingIntents that differ only in extras would
                    // otherwise match the same entry.
                    int requestCode = IdGenerator.next();
                    String title = audioItem.title;
                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this,
                      AudioService.class);
                    serviceIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                    serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                    }
                    serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio24795_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                    }
                    // A PendingIntent for loading PLAYLIST_FILE travels with the play intent,
                    // under its own fresh request code.
                    Intent loadIntent = Radio24795_PlaylistManager.createLoadIntent(this,
                      PLAYLIST_FILE);
                    serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this,
                      requestCode, serviceIntent, 0);
                    // The wrapped play intent goes to the cache service's download call, or as the
                    // AUTOPLAY_INTENT extra of a DOWNLOAD intent when the cache service is not
                    // bound.
                    if (autoPlayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                              autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT",
                              autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                          R.string.error_unable_to_start_audio_service,
                          Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI",
                              audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the pending item and service reference before the base
        // class tears the activity down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Remembers the request, then sets the sound at once if storage permission is already granted.
     * Otherwise it shows a rationale dialog or requests directly, with menuType as the request
     * code, and the result arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int menuType, int trackIndex) {
        pendingPermissionType = menuType;
        pendingPermissionTrack = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            switch (menuType) {
                case MENU_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesnoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingPermissionType when the
                                // user taps yes, not from menuType.
                                ActivityCompat.requestPermissions(Radio24795.this,
                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, yesnoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  menuType);
            }
        }
    }

    /**
     * Explains the need, and on yes opens the system write-settings screen for this package. Its
     * return is handled in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST, while no or
     * cancel forget the pending request.
     */
    private void requestWriteSettingsPermission(int menuType, int trackIndex) {
        pendingPermissionType = menuType;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesnoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, yesnoListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener yesnoListener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.yes, yesnoListener)
          .setNegativeButton(android.R.string.no, yesnoListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    /**
     * Reports false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a
     * manager it assumes phone service.
     */
    private boolean hasPhoneService() {
        boolean havePhoneService = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            havePhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return havePhoneService;
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the index resolves to an
     * item. It refuses live streams, and ringtones on devices without phone service, and otherwise
     * starts SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toName = getString(R.string.unable_to_set_live_stream,
                          getRingtoneTypeName(type));
                        Toast.makeText(this, toName, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                          R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String toName = getString(resourceId);
        return toName;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventType = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. An invalid index gives an empty menu, and a
     * missing item gets the generic header without the track-info entry. The ringtone entry also
     * requires phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24795_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, DEFAULT_THEME);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class MetadataLoadTask extends AsyncTask {
        Radio24795 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, the comparison item is
                    // AudioItem.empty() and active is false, so no state is set from the player.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // A file marked available counts as gone when storage is
                                    // unavailable or the file is missing, and is then marked
                                    // unavailable.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                  && (!active || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current item's state untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the availability part runs, and no play state is
                    // changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
