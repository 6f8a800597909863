/*
 * Runs a radio station screen: a RecyclerView of tracks with play, pause and stop controls that
 * drive a bound AudioService through intents, plus a per-row context menu for ringtones, sharing,
 * track info and cache actions. The playlist is either built from resource arrays in onCreate or,
 * when it is expandable, loaded or expanded by Radio24812_PlaylistManager. That manager hands the
 * result back through its static current playlist and a local broadcast, which
 * PlaylistManagerReceiver turns into syncServicePlaylist and refreshList calls. onStart binds the
 * player and cache services and registers three receivers, and onStop undoes all of it after
 * saving an expandable playlist. Track info is a two-dialog sequence: a progress dialog whose
 * prepare step starts a lookup task, then an info dialog filled from fields that survive
 * recreation through the saved instance state.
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

/**
 * The activity handles its transport buttons' clicks itself, and PlaylistAdapter reports row taps
 * and row context menus back through onItemClick and onCreateItemContextMenu.
 */
public class Radio24812 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; within this class only
     * isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private static boolean ready = true;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics gets the same title string resource that onCreate puts in the toolbar.
        return getString(R.string.Radio24812_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing "Radio" gives "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line for one track, for example "Song (Album, Artist, Genre)". Empty parts
     * are left out, so a title "Song" with only an artist "Band" gives "Song (Band)". The URI is
     * appended after a space when the item allows it. With no title the URI alone is used, and a
     * null item gives an empty description, returned without listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracket part is read from the item's year field.
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // The bracket is opened only when at least one part is present, so a bare title
                // never gets an empty "()".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    name += " (";
                    // Parts are joined in the fixed order album, artist, year, with ", " only
                    // between present parts; for example no album, artist "Band" and year "1999"
                    // give "Song (Band, 1999)".
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasShoutcast) {
                            name += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasShoutcast) {
                            name += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        name += shoutcast;
                    }
                    name += ")";
                }

                description = name;
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the URI is used whether or not isUrl() holds, unlike the titled
                // branch above.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Only non-empty text goes through the listening_to format string, so callers can test
        // length() == 0 and substitute the station name, as both share paths do.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Background pass that brings the cache service's per-track records in line with files on disk
     * and with what the player is doing. doInBackground returns true when any record was changed,
     * and onPostExecute then redraws every row; onStop cancels a running pass.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be assigned before execute,
         * since doInBackground dereferences it at once.
         */
        Radio24812 activity;

        @Override
        protected Object doInBackground(Object[] items) {
            // Set whenever a cache record is changed, and returned so onPostExecute knows whether
            // rows need redrawing.
            boolean update = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per pass, so a policy change during the loop
                // takes effect on the next pass.
                boolean allowingCache = CachePolicy.isStorageAvailable();
                boolean allowingAutoDownload = CachePolicy.isDownloadAllowed();
                // With a connected player the pass also fixes playing states; the else branch
                // below only checks files.
                if (activity.audioService != null) {
                    Playlist serviceList = activity.audioService.getPlaylist();
                    boolean playingThis = activity.playlist.isSameAs(serviceList);
                    // When the service plays another playlist, playingThis is false, so the
                    // playback block at the end of the loop never touches any item of this list.
                    AudioItem currentItem = (playingThis) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled() on every item, so cancel(true) from onStop
                    // ends the pass at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items the cache service does not track are skipped by the file
                            // checks but may still get a playback state below.
                            if (activity.audioCacheService.isTracked(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                // A record marked available needs its file: if storage is not
                                // allowed, the name is blank or the file is gone, it is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    // fileExists stays false unless storage is allowed, a file
                                    // name is recorded and that file exists under the cache path.
                                    if (allowingCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(track, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowingCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                    }

                                    update = true;
                                }

                                // The state is read from the record fetched at the top of this
                                // item, for the queued and playing checks that follow.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued items are downloaded only when auto download is allowed
                                // and the item is downloadable and not a live stream.
                                if (allowingAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its record as it
                            // is.
                            if (playingThis && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(track, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; no playing, queued or paused
                    // states are set.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String track = item.uri;

                            if (activity.audioCacheService.isTracked(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (allowingCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(track, false);
                                    } else {
                                        // An available record whose file still exists needs no
                                        // change, so the item is skipped before update is set.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowingCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setAvailable(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    // Records that are neither available nor downloaded are left
                                    // alone.
                                    continue;
                                }

                                // Reached only after one of the two file checks changed the
                                // record.
                                update = true;

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled pass changes no views, even if it did change records.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                // One changed record redraws every row through notifyDataSetChanged.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared helper with the key
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * String id handed to StationNames.getName when a share has no track text of its own; -1 is
     * its starting value.
     */
    int fallbackLabelId = -1;

    private int toolbarColor;
    /**
     * Both colors start from a fixed value and are overwritten by applyToolbarSwatch, which
     * onCreate calls and onToolbarSwatchReady calls again.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set in onServiceConnected from the binder, and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only by onStop; onStart binds only when this and
     * serviceBound are both false, and onStop unbinds when either is true.
     */
    private boolean serviceBindPending = false;
    /**
     * Each flag controls one context menu entry and its handler; ringtone, notification and alarm
     * entries start disabled, share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean shareActionVisible = true;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing; it is saved in
     * the instance state and shown again in onCreate.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheConnectionState;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the track info dialog is open; together with the scroll offset and section texts
     * below it is saved in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is about to start or is running; onPrepareDialog reads it and the end
     * of the lookup clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose page was not a status page; isNewHtml compares against it so
     * that stream is not fetched again. Volatile because the lookup callback may write it off the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Built from resources in onCreate or replaced by the manager's result in
     * PlaylistManagerReceiver; it can be null until a load finishes, which most methods check.
     */
    private Playlist playlist;
    /**
     * True when the track arrays describe a playlist that the manager must expand; it decides
     * between load and build in onCreate and drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action, present only while the menu exists and needRefreshAction is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu starts it once the item appears.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh action in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Pending ringtone request across permission prompts: kind 1 ringtone, 2 notification, 3
     * alarm, with the chosen track; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When set, the first track is played once the player is ready; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;

    /**
     * Named private preferences file holding the REPEAT_MODE and PLAYLIST_MODE choices written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode comes from the playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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

    /**
     * Records the list scroll row and, with a playlist, its playback state and current index in
     * this activity's own preferences; refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // A list with no fully visible row reports NO_POSITION, which is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Player connection: on connect it either hands the service this playlist or adopts the
     * service's matching one, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to its service; the reference can yield null, hence the
            // null checks that follow.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this playlist starts the time display blinking, as the
                // Paused broadcast would.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                    isCachingEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isCachingEnabled();

                // The launch intent's AutoPlayTrack index is played once and then cleared; without
                // one, pendingAutoPlay plays the first track. This path plays regardless of the
                // service's state, unlike refreshList.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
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
     * Cache connection: the cache service keeps the per-track records that CacheSyncTask and the
     * cache context actions use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // This flag is also set from bindService's result in onStart, so it is true once
            // binding starts, before this callback runs.
            cacheServiceBound = true;
            // init cache name and load
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24812_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnectionState = null;
            isCachingEnabled();
        }
    };

    /**
     * Expands the refresh action at once if the menu item exists; otherwise it records the request
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // Once the animation is running, nothing is left pending.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action if present and drops any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Refreshes the title, time text and buttons only while the service plays this playlist;
     * otherwise the controls are left as they are.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is fetched only when no title view is cached; playTrack clears the
                    // cached view so the next call shows the new track's text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none, which is shown as "0:00".
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Removing before posting keeps a single updater chain when this is
                            // called repeatedly.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // updatePlayPauseButtons also requires this playlist, so playing another list
                // still shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24812_activity_title);

        // The music control bar is a stub that is swapped for the radio control layout; a null
        // result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id rather than take the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already known, and all three report to onClick.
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

        // The recycler view is required; later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The same layout manager is read by savePlaybackState and scrolled by refreshList.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the info dialog was open or a lookup was pending at save time; it makes the
        // first load ask for a maximum age of 0.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown right away, before any service broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh state is restored so onCreateOptionsMenu can restart the animation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreated activity does not
        // replay it; -1 means none.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        // Only the launch intent's track index can trigger autoplay on this path.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (Radio24812_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh launch the expandable flag must still be computed, since there is no
                // saved value.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio24812_track_types,
                        R.array.Radio24812_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation.
            if (Radio24812_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON file; others are built directly
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24812_track_types,
                    R.array.Radio24812_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), the same value
                // onRestart uses; with info showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? (1000 * 60 * 60 * 24) : 0);
            } else {
                // Non-expandable path: the playlist is built from the files, titles, descriptions
                // and types arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id that expandPlaylist gives, so both paths identify the same playlist.
                builder.id = "Radio24812/radio_playlist_249763_137436_24812";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio24812_track_files,
                        R.array.Radio24812_track_titles, R.array.Radio24812_track_descriptions,
                        R.array.Radio24812_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle follows getPlaybackMode, which with no playlist yet uses the service's
                // mode or SEQUENTIAL; repeat always starts OFF.
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                // When the player is not yet connected, refreshList skips its autoplay step and
                // onServiceConnected handles any pending track instead.
                refreshList();
            }
        }


        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            defaultDisplayRotation = display.getRotation();
        }

        // -1 asks applyToolbarSwatch to take its colors from the toolbar theme.
        applyToolbarSwatch(-1);
    }

    private int defaultDisplayRotation = -1;

    /**
     * Shows share as a permanent toolbar action and keeps the refresh action only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is off, the item is removed from the menu rather than hidden.
        if (shareActionVisible) {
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

        // The refresh item is remembered so the animation methods can reach it; a request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Items handled here return true; the rest, and any whose handling fails, go to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;


        switch (item.getItemId()) {
            // Stopping is an intent to the service rather than a direct call; without a service
            // nothing happens, but the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Share text is built from the most specific source available: the service's current
            // track, then the playlist's current item, then the station name.
            case R.id.share: {
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as no text, so it is never shared.
                    if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track))) {
                        text = "";
                    } else {
                        text = getString(R.string.listening_to, text);
                    }

                    // URL items also get their address appended after a space.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current entry is described through
                    // describeTrack.
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }

                // Worked case: no service and no current index leave text empty, giving
                // listening_to with the station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, fallbackLabelId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                String shareText = text;
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);

                handled = true;
                break;
            }
            // The scroll position is saved first, so refreshList can return to it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This screen always answers that there is no current track to jump to.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // For both shuffle items handled stays false, so after the mode change the item is
            // also offered to the superclass.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Each repeat item counts as handled only when a playlist exists; without one it goes
            // to the superclass.
            case R.id.repeat_mode_off: {
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                break;
            }

        }

        // Returns false only when neither this method nor the superclass handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A single toast is reused so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Empty or null messages show nothing.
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

    /**
     * Builds the info dialog and the progress dialog; their contents are filled each time in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                // Indeterminate progress shown while a lookup runs.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes the dialog, so the
                // next showDialog builds and prepares it afresh.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup that the progress
     * dialog stands for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The sections are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    View sectionView = null;
                    View sectionLine = null;

                    // Each section's heading, divider and text follow the same rule: shown with
                    // its text when the field is non-empty, otherwise all three are GONE.
                    sectionView = trackInfoView.findViewById(R.id.artist_heading);
                    sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out, so a restored dialog reopens where it was.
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
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing this dialog starts the lookup, so every showDialog call, including one on
            // restore, begins a fresh task.
            case DIALOG_GETTING_INFO: {
                if (pendingTrackInfoItem != null) {
                    // Live streams are looked up through their status page; other items through
                    // their file tags.
                    if (pendingTrackInfoItem.type.isLiveStream()) {
                        // A stream URL that equals lastBadHtml is not fetched again; the dialog is
                        // shown at once with empty info.
                        if (isNewHtml(pendingTrackInfoItem.uri)) {
                            AudioItem item = pendingTrackInfoItem;

                            pendingTrackInfoItem = item;
                            // The stream's status goes to startTrackInfoLookup; a page that is no
                            // status page is remembered in lastBadHtml.
                            StreamInfoTask.DownloadListener2 listener = new TrackInfoLookupCallback(this, item);

                            // The task is stored before it starts, so the dialog's cancel listener
                            // and onDestroy can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // TrackInfo2.empty() makes startTrackInfoLookup show only the item's
                            // own title and description.
                            startTrackInfoLookup(pendingTrackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        AudioItem item = pendingTrackInfoItem;

                        pendingTrackInfoItem = item;
                        // The file's tags (artist, album, year) fill the dialog.
                        TrackInfoListener listener = new TrackInfoDialogListener(this, item);

                        // Assets are read through a file descriptor from the app's assets; other
                        // files are fetched over HTTP by their URI.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String audioFile = item.uri;
                                // The playlist folder prefixes the asset path, for example folder
                                // "radio" and URI "a.mp3" give "radio/a.mp3"; a null or empty
                                // folder uses the URI alone.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    path += '/' + audioFile;
                                } else {
                                    path = audioFile;
                                }
                                ((AssetInfoTask)trackInfoTask).execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // A missing asset ends the lookup and, on the next message, shows
                                // the dialog with empty info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem pendingItem = item;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            startTrackInfoLookup(pendingItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // HTTP lookups report through the same TrackInfoDialogListener as
                            // assets.
                            trackInfoTask = new HttpInfoTask(listener);
                            ((HttpInfoTask)trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore whose lookup had already
                    // finished, the progress dialog is closed on the next message with
                    // unable_to_get_track_info (TrackInfoErrorTask).
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The lookup is over: task and pending item are cleared, as in startTrackInfoLookup. Used by
     * TrackInfoDialogListener and ShowTrackInfoTask.
     */
    static void onTrackInfoLookupDone(Radio24812 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
    }

    /**
     * A new result always opens scrolled to the top, as in startTrackInfoLookup.
     */
    static void applyTrackInfo(Radio24812 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * An info dialog left from an earlier result is dropped, so showDialog builds it afresh.
     */
    static void prepareTrackInfoDialog(Radio24812 radio) {
        radio.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends a lookup by showing its result: task and pending item are cleared at once, then a
     * posted runnable closes the progress dialog, fills the info fields and opens the info dialog.
     */
    void startTrackInfoLookup(AudioItem item, final TrackInfo2 trackInfo) {
        final AudioItem cachedItem = item;

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Without a handler nothing is shown, but the task and pending item are still cleared.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcast;

                    // The empty marker is recognised by reference, the same instance the callers
                    // pass.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the header becomes the item title, two line breaks and
                        // the song; for example "Station" and "Tune" give "Station", a blank line,
                        // then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = cachedItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = cachedItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The stream block is five lines: online or offline (any nonzero status
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        sb.append(getString((trackInfo.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                        ).append(lineSeparator)
                        .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        // No stream info leaves the title alone and the stream section empty, so
                        // it is hidden.
                        trackInfoTitle = cachedItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Stream results carry no tags, so artist, album and year are cleared and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    // The description always comes from the item itself, not from the lookup.
                    trackInfoDescription = cachedItem.description;

                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(cachedItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from onCreateItemContextMenu carry the track index as the item id and the action
        // as the group id. -1 is never a track index.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Group ids match those onCreateItemContextMenu assigns: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info; the remaining cases handle cache and playback actions. A
        // case that breaks still ends in return true, and only unknown groups reach the
        // superclass.
        switch (groupId) {
            case 1: {
                // With permission to change system settings the storage check comes next; without
                // it the user is first sent to the settings screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, trackIndex);
                    } else {
                        showWriteSettingsDialog(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, trackIndex);
                    } else {
                        showWriteSettingsDialog(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, trackIndex);
                    } else {
                        showWriteSettingsDialog(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                Intent intent = null;

                // Share text for a chosen row comes from describeTrack; a missing row or playlist
                // shows an error toast instead.
                if (shareMenuEnabled) {
                    int labelId = -1;
                    String shareText = "";

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            shareText = describeTrack(track);
                        } else {
                            labelId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        labelId = R.string.error_no_playlist;
                    }

                    if (labelId != -1) {
                        Toast.makeText(this, labelId, Toast.LENGTH_LONG).show();
                    } else {
                        // A row that gives no text falls back to listening_to with the station
                        // name.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getName(this, fallbackLabelId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;
            }
            case 6: {
                //track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The lookup starts in onPrepareDialog for DIALOG_GETTING_INFO, which
                        // reads pendingTrackInfoItem.
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            case 11: { //Play and cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Live streams and non-downloadable items are ignored by the cache
                        // actions.
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Request codes for the two PendingIntents come from
                            // IdGenerator.next(); Android treats PendingIntents with the same
                            // request code and equal intents as one, so different codes keep them
                            // apart.
                            int itemId = IdGenerator.next();
                            String title = track.title;

                            // The play intent is not started here; it is wrapped in a
                            // PendingIntent that the cache service fires after the download.
                            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The playlist id, manager prefix and load intent let the player find
                            // this playlist even if the activity is gone when the download
                            // completes.
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24812_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio24812_PlaylistManager.createLoadIntent(this, "Radio24812_playlist.json");
                            int loadId = IdGenerator.next();
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadId, loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, itemId, intent, 0);
                            // getService with flag 0 returns a PendingIntent; a null result is
                            // reported as a failure to start the audio service.
                            if (pendingIntent == null) {
                                int labelId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, labelId, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the same URI
                                // and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                    startIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }

                break;
            }

            case 12: { //Cache only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isDownloadable() && !track.type.isLiveStream()) {
                            // Cache only: same routing as above, with autoplay false and no play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            case 13: { //Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case 18: { //Reset playback
                // Reset zeroes the cached progress of the track; if it is the service's current
                // track on this playlist, the service's position is reset too.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean cancelService = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex);
                    boolean update = false;
                    if (cancelService) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        update = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        update = true;
                    }

                    if (update) {
                        // Rows are redrawn so the zeroed progress shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { //Remove from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Deletion uses the bound service when present, or a DELETE intent
                        // otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 16: { //Pause
                // Pause and stop act only on the row that is the service's current track on this
                // playlist; other rows are ignored.
                if ((audioService == null) || (playlist == null) || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }
                // Autoplay is turned off before the pause or stop intent is sent.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
                break;
            }

            case 17: { //Stop
                if ((audioService == null) || (playlist == null) || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
                break;
            }

            // Both play actions start the chosen track through playTrack.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Unknown groups go to the superclass, whose answer is returned.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return from the write-settings screen: the pending ringtone request is retried if permission
     * was granted, or dropped if not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code showWriteSettingsDialog starts the settings screen with.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone kinds that setRingtoneAfterPermission uses as
     * request codes; a grant starts the matching RingtoneManager type for the pending track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including unrelated
        // codes.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then checks storage write permission; with it the ringtone is set at
     * once, otherwise permission is requested, after an explanation if Android asks for one.
     */
    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
        // Stored first because the permission result arrives later, in onRequestPermissionsResult,
        // which reads these fields.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending kind doubles as the request code, so
                                        // onRequestPermissionsResult can tell the three kinds
                                        // apart.
                                        ActivityCompat.requestPermissions(Radio24812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // The negative button shares this listener, so any button
                                    // other than positive drops the request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: kind 1, 2 and 3 map to RingtoneManager ringtone,
            // notification and alarm types.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // With no prompt needed, the request is complete and cleared here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Yes and No share one listener, which must tell them apart by the button value it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Cancelling by back or outside tap goes to the separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, positiveButtonListener)
                .setNegativeButton(android.R.string.no, positiveButtonListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Stores the pending request, then offers the system screen where the user can allow this app
     * to change system settings.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                                // The result returns to onActivityResult with request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false, so such
     * a stream is never fetched.
     */
    private boolean isNewHtml(String url) {
        String html = url;
        String cachedHtml = lastBadHtml;


        boolean newHtml = (html != null && !html.equals(cachedHtml));

        return newHtml;
    }

    /**
     * The time view is looked up on first use and cached.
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
     * statusText is updated even when the view is missing, so the text can be saved and shown
     * later.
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
     * False without a service or playlist; otherwise the service's playlist must be the same as
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSameAs(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Plays a row: the playlist's current index is set first, then the service gets the playlist
     * and a play intent for that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; an index the adapter cannot resolve plays nothing,
            // though the current index was already set.
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            // Without a connected service nothing is started.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi fetch the new track's
                // title.
                trackTitleView = null;
                // If the service is not bound, it is bound with the same play intent; otherwise
                // the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 apps need no runtime grant to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Reports false only when the device says it has no phone radio; a missing telephony service
     * counts as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Hands the chosen track to SetRingtoneService after checking mounted external storage, a
     * valid row, that it is not a live stream, and for ringtones that the device has telephony.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        int labelId = -1;

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index is treated like a missing item.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot be used as ringtones; the toast names the chosen kind.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))) {
                        // Devices without telephony cannot take a ringtone; notification and alarm
                        // sounds are still allowed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and ringtone type go to the service as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    labelId = R.string.error_could_not_get_selected_item;
                }
            } else {
                labelId = R.string.error_no_playlist;
            }
        } else {
            // Unmounted storage is reported with the chosen kind's label.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

        if (labelId != -1) {
            Toast.makeText(this, labelId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws; this class only passes the three types handled above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelId);
    }

    /**
     * Builds a row's context menu: each entry uses its action as the group id and the row index as
     * the item id, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        int groupId = 0;

        if (playlist != null) {
            // An invalid index leaves the menu empty.
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                // The track info entry is added only when the row has an item; without one a
                // generic header is used.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    groupId = 6;
                    menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check in
                // startSetRingtone.
                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        groupId = 1;
                        menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    groupId = 2;
                    menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    groupId = 3;
                    menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    groupId = 4;
                    menu.add(groupId, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Transport controls: play, pause and stop go to the service, and previous and next go through
     * the service when it plays this playlist; the shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the service this playlist and starts its current index, or 0 without a
            // playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent whatever playlist the service is playing.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {//Previous
                // When the service plays another list, previous and next only move this playlist's
                // own cursor and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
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
            } else if (viewId == R.id.next) {//Next
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                Playlist.ShuffleMode mode = getPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeat) {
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
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it under REPEAT_MODE and
     * shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is stored by its enum name.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both this playlist and the service's, which may be different
     * objects, and stores it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // A service without a playlist just gets nothing.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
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
     * Created with the activity, so it posts to the main thread; the lookup results use it to
     * touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible; it is started while paused and
     * stopped, with the text made visible again, on other states.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
     * Starts false, so the first tick hides the text and the second shows it.
     */
    private boolean blinkVisible = false;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and lookup state, the refresh state and the status text for
     * onCreate to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved only when present; onCreate then treats the info as
        // pending.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved under the key "LastBad7Html", the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Section texts are saved even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bound with a START intent and player type 3, unless a bind is already active or pending.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already registered; onStop unregisters and
        // clears them so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            // Intents are matched on the default category as well as the action.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive as RINGTONE_SET or ERROR.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed at once; before the service connects this does nothing.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels the cache pass, unbinds
     * both services, unregisters the receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio24812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling a running cache pass keeps its onPostExecute from touching views.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet is also unbound.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // The title view and seek bar are dropped and looked up again when needed; the progress
        // updater is removed from the time view.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Any running refresh animation is collapsed and no pending start is kept.
        stopRefreshAnimation();
        // A stopped activity shows the time text steadily, not blinking.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a stop, an expandable playlist is brought up to date from the manager's recorded
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24812_PlaylistManager.readStatus(this);
            // An EXPANDED status means the manager expanded the playlist since it was last loaded
            // here, so it is expanded again.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A SAVED status reloads the file with a maximum age of 86,400,000 ms, one day; other
            // statuses do nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Any running lookup is cancelled, and the pending item and service reference are dropped.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color; otherwise it colors the music control bar.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        // The title color decides the accent, with -1 falling back to the theme.
        applyToolbarSwatch(titleColor);
    }

    /**
     * Derives the accent and secondary colors and tints the play, pause and stop icons and the
     * title and time text with the accent.
     */
    private void applyToolbarSwatch(int color) {
        // A given color becomes the accent; -1 takes the icon color of the toolbar theme's primary
        // color, and without a theme the accent keeps its value.
        if (color != -1) {
            accentColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        }

        // The secondary color equals the accent unless a toolbar theme yields its own accent
        // color.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }

        // Each view is looked up by id, so tinting also works before the button fields are set.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so refreshList can
        // restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Asks the manager to build this playlist from the resource arrays; the result comes back as a
     * PLAYLIST_EXPANDED broadcast, and the manager saves it after expanding.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24812_PlaylistManager.class);
        // An empty playlist with this activity's id, modes and owner is the template the manager
        // fills.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24812/radio_playlist_249763_137436_24812";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();

        // The template is stored in the manager's static slot before the service is started.
        Radio24812_PlaylistManager.setCurrentPlaylist(newPlaylist);
        // The manager gets resource ids rather than contents, plus the JSON file name to save
        // into.
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24812_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24812_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24812_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24812_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24812_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh animation runs until the expanded broadcast or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.action.LOAD", null, this, Radio24812_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24812_playlist.json");
        // The maximum age is passed in milliseconds, as 86,400,000 for one day.
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks it to save that to the
     * JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.action.SAVE", null, this, Radio24812_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24812_playlist.json");
        Radio24812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row and runs a pending autoplay
     * if the player is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter with this activity as its listener; later calls only
        // swap in the new playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24812));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The row stored by savePlaybackState is restored, 0 if none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a connected service; otherwise it is left for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSameAs(servicePlaylist);
                // A track is only started when the service is stopped, or paused on another
                // playlist, so playback of this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The launch index is used once even when nothing was played.
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: return without touching pendingAutoPlay.
                return;
            }
            // Any pending autoplay is consumed after one attempt.
            pendingAutoPlay = false;
        }
    }

    /**
     * Row to play from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Only when the service's list does not match the old playlist is its current
                // track looked up in the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is neither this old one nor the same as the new one is
                    // left alone, and the method returns early.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackToPlay = -1;
                    int currentServiceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when the item at that index is the
                    // service's current item.
                    if ((currentServiceTrackIndex != -1) && (AudioItem.areSame(servicePlaylist.getItem(currentServiceTrackIndex), audioService.getCurrentItem()))) {
                        trackToPlay = currentServiceTrackIndex;
                    } else {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the current item is searched by item, then by URI; not
                            // found gives -1.
                            trackToPlay = newPlaylist.indexOf(currentItem);
                            if (trackToPlay == -1) {
                                trackToPlay = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackToPlay)) {
                        newPlaylist.setCurrentIndex(trackToPlay);
                    }
                }

                // The new playlist takes the service's playback state, so the list shows what is
                // really playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for a matching or empty service list too, which simply receives the new
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed switches for this screen: no seek bar, time and now-playing text shown.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always false, so onServiceConnected passes false to setAutoPlay.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Null playlist counts as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Positions come from the service in whatever unit TimeFormatter.format accepts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Updates the time text, and the seek bar when one is known, then reposts itself one second
     * later while the service is playing, so the chain stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                // With a seek bar the updater reposts through the seek bar, otherwise through the
                // time view.
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(formatTime(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(formatTime(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // onStop removes callbacks from the time view, which ends this chain.
                        timeCurrentView.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Buttons are looked up on first use if onCreate did not find them.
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
     * Receives the playlist manager's results and installs a loaded or expanded playlist: it keeps
     * the old repeat and shuffle modes, syncs the service, refreshes the list and controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: install the loaded playlist and save it back.
            if ("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changeTrack is computed from the old playlist, before it is replaced; true also
                // means audioService is non-null, so the later calls are reached only with a
                // service.
                boolean changeTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    changeTrack = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                // The modes are read before the playlist is replaced so the new one keeps them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The result is read from the manager's static slot; null leaves everything as it
                // was.
                Playlist refreshedPlaylist = Radio24812_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshList, so autoplay sees the service's new
                    // list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // The loaded playlist, now with the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // A service paused on this playlist makes the time text blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, an expansion is started.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED installs the result the same way as LOADED, without saving,
                // since the manager was told to save after expanding.
                boolean changeTrack = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    changeTrack = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist refreshedPlaylist = Radio24812_PlaylistManager.getCurrentPlaylist();

                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }

                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.Radio24812.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only an expansion error needs the refresh
                // animation stopped.
                String statusStr = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws unless the extra is a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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
            isCachingEnabled();
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // steady "0:00".
                    case Preparing:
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
                    // Stopped resets the position, shows the play button and stops the blinking.
                    case Stopped:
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

                        // The title is cleared unless it is already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control bar and restarts the progress updater
                    // through updatePlaybackUi.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                int duration = 0;
                if (seekBar != null) {
                    // Without a seek position the time falls back to 0.
                    duration = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setTimeText(formatTime(duration));
                } else {
                    isTimeDisplayEnabled();
                    duration = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(duration));
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty text shows the no_track placeholder; a text that arrives while stopped
                // is replaced by "" unless the title already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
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
                // Service errors replace the track title with the error message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }
}
