/*
 * Shows a list of audio tracks and live streams and controls their playback through a bound
 * AudioService, while AudioCacheService tracks copies of the tracks on disk. The playlist is built
 * directly from resource arrays in onCreate. When those arrays mark it expandable, it is instead
 * requested from the Radio24816_PlaylistManager service, which hands the result back through its
 * static shared playlist and a local broadcast caught by PlaylistManagerReceiver. onStart binds
 * both services and registers the local receivers, and onStop saves, unbinds and unregisters them,
 * so the service fields may be null and are checked before most uses. Track details are fetched by
 * a background task behind progress dialog 3 and shown in dialog 2, and the dialog's field values
 * survive recreation through the saved instance state.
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
 * refreshTrackList passes this activity to the PlaylistAdapter constructor, which is how the
 * adapter's item click and context menu callbacks reach onItemClick and onCreateItemContextMenu;
 * the play, pause and stop buttons use the same instance as their click listener.
 */
public class Radio24816 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance of the activity shares one helper; here it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Name of the shared preferences file opened by getAppPreferences. setShuffleMode and
     * setRepeatMode write PREFS_PLAYLIST_MODE and PREFS_REPEAT_MODE there as enum names, so a
     * renamed enum constant no longer matches a stored value.
     */
    private static final String PREFS_CONTEXT =           "com.mivorio.dev137436.app249763.AudioActivity";
    /**
     * These three keys go to the activity's own getPreferences store rather than the PREFS_CONTEXT
     * file: savePlaybackState writes all of them, and refreshTrackList reads back PREFS_LIST_INDEX
     * to restore the scroll position.
     */
    private static final String PREFS_CURRENT_TRACK =     "currentTrack";
    private static final String PREFS_PLAYER_STATE =      "playerState";
    private static final String PREFS_LIST_INDEX =        "listIndex";
    private static final String PREFS_PLAYLIST_MODE =     "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE =       "REPEAT_MODE";

    // Saved state
    private static final String STATE_BAD_HTML =           "LastBad7Html";
    /**
     * Bundle keys are matched by their string values, not by the constant names, so
     * onSaveInstanceState and onCreate must keep using the same constant for each value.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * A pending track in the bundle means dialog 3 was still fetching when the state was saved;
     * onCreate then treats the info dialog as showing, which changes the max age it passes to
     * requestPlaylistLoad.
     */
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE =   "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM =   "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST =  "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR =    "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCRUFFY = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TEXT =    "TrackInfoDescription";
    /**
     * Only written when the info dialog is showing and its view exists; otherwise onCreate reads
     * the default 0.
     */
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT =        "StatusText";
    /**
     * Holds refreshSpinning, a spin that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private static final String STATE_START_SPINNER =      "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH =       "NeedRefreshAction";
    /**
     * Lets a recreated activity keep playlistExpandable while the playlist manager is busy, since
     * onCreate only recomputes it in that case when there is no saved state.
     */
    private static final String STATE_EXPANDABLE =         "PlaylistIsExpandable";

    /**
     * Request code of the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult resumes the pending ringtone action when this code comes back.
     */
    private static final int SAVE_FILE_REQUEST_CODE = 50;

    /**
     * Stays -1 unless onCreate can read the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Uri of a live stream whose status page was not usable. differsFromLastBadHtml compares
     * against it so onPrepareDialog does not fetch that page again, and it is kept across
     * recreation under STATE_BAD_HTML.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog(2) and onSaveInstanceState only touch the dialog's views while it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 is fetching, or null when no fetch is running;
     * showTrackInfo, cancelTrackInfoRequest, the dialog's cancel handler and onDestroy reset it.
     */
    AudioItem pendingTrack;

    /**
     * Texts shown in the info dialog. fillTrackInfo sets them for stream and fallback results,
     * onSaveInstanceState stores them, and onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Scroll offset of the info dialog's scroll view; reset to 0 whenever new info is shown and
     * re-applied by a posted scrollTo after the description is filled.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and reused; it stays null until that dialog has been
     * created, which every reader checks.
     */
    private View trackInfoView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff; // -1 with bit 29 cleared
    private int accentColor = 0xdfffffff;

    /**
     * Passed to StationNames.getName to build the share text when neither the service nor the
     * playlist yields a description.
     */
    int stationIndex = -1;

    /**
     * The playlist the list shows. It is replaced when the playlist manager delivers a new one,
     * and onServiceConnected swaps in the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when the resource arrays have to be expanded by the playlist manager rather than built
     * in place; it decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh plays track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Track index taken from the AutoPlayTrack extra on first creation, -1 for none. It is played
     * once, by whichever of onServiceConnected and refreshTrackList finds both a playlist and a
     * service first, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * The menu's refresh item, or null when the menu dropped it because no refresh is needed;
     * startRefreshSpinner and stopRefreshSpinner only act on it when present.
     */
    private MenuItem refreshItem;
    /**
     * refreshSpinning records a spin that could not start yet; refreshNeeded decides whether
     * onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshSpinning, refreshNeeded;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Null until onServiceConnected runs and cleared in onDestroy; most uses check it first.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even when the connection never completed.
     */
    private boolean audioBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed start false and shareAllowed true;
     * each gates both its context menu entry and the matching case in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;
    private AudioCacheService audioCacheService;
    /**
     * cacheBinding and cacheBound follow the same pattern as audioBinding and audioBound for the
     * cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    // Text currently shown in the track title line.
    private String statusText;

    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, and
     * refreshPlaybackUi only rewrites the title while it is null, so those two calls force the
     * title to be refreshed from the service.
     */
    private TextView trackTitleView;

    /**
     * Only the Stopped branch of AudioServiceReceiver looks the seek bar up; progressUpdater and
     * the position broadcast fall back to the time text alone while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped by the blinker on every run, so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader progressTicker;

    /**
     * A no-argument Handler is bound to the looper of the thread that creates the activity, so
     * runnables posted here run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo and cancelTrackInfoRequest drop it when the fetch ends.
     */
    TrackInfoTask metadataTask;

    /**
     * Background color taken from the toolbar swatch and applied to the control bar.
     */
    private int toolbarColor;

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone
     * action waiting for a permission; both are -1 when nothing is waiting, and every refusal path
     * resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Each run of the blinker flips timeCurrentView between visible and invisible.
     * AudioServiceReceiver starts it for Playing, Preparing and Stopped and stops it for Paused,
     * as does a Paused service at connection or playlist load.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays. The runnable reposts itself on
     * the seek bar or, when there is none, on the time view, and stops reposting once isPlaying is
     * false, so one post from refreshPlaybackUi starts a chain that ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00
                    // while the seek bar still receives -1.
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when the audio service is connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; the activity keeps that
            // object and marks itself bound before refreshing the controls from the service's
            // current state.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist stops the blinker here, matching what the Paused
            // broadcast does.
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // Give the service our playlist if it has none, or adopt the service's copy of the same playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist takes ours. A service already holding the same
                // playlist keeps its own instance, which the activity and the adapter then adopt,
                // so both sides share one object for the current index and playback state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested auto-play track wins over resumeFromStart, and both are cleared so
                // refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                }
                else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // changeCache is called before loadAndMerge, so the service is switched to
            // audio_cache.dat before Radio24816_cache.dat is handed to it.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24816_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the cache-bound flag and drops progressTicker; audioCacheService keeps its
            // reference.
            cacheBound = false;
            progressTicker = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A swatch color of -1 leaves the control bar background untouched; the title color goes on to
     * applyToolbarTheme, where -1 means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * Works out themeColor and then tints the play, pause and stop icons with SRC_IN and sets the
     * title and time text colors; with -1 and no toolbar_theme attribute, themeColor keeps its
     * previous value, 0xdfffffff on the first call.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // accentColor starts as themeColor and is derived from the toolbar theme's primary color
        // only when the theme attribute resolves.
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A null uri never counts as different. Example: with lastBadHtml "a", the uri "a" gives false
     * and "b" gives true; with lastBadHtml null, any non-null uri gives true.
     */
    private boolean differsFromLastBadHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Builds the control bar and list, restores dialog and menu state from the bundle, then either
     * builds the playlist from resources or asks the playlist manager for it; the services are
     * bound later in onStart, so nothing here can play yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean wasShowingTrackInfo = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24816_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as inflated id, the
        // inflated root keeps whatever id its own layout gives it. If inflation yields no view,
        // the stub is hidden.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if  (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(View.NO_ID);
            View stubView = music_controls.inflate();
            if (stubView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated; a button that is not found is
        // skipped rather than treated as an error.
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

        // The RecyclerView is required: setHasFixedSize is called on it without a null check.
        trackList = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        if (savedInstanceState != null) {

            wasShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            // A saved pending fetch counts as showing track info, so the playlist load below is
            // asked for with a max age of 0 rather than one day.
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SCRUFFY);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_TEXT);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Putting the saved title back through setTrackTitle also re-stores it in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_SPINNER);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        // Determine if we should auto-play the specified track
        Intent intent = getIntent();
        // Extras are read only on first creation, so a recreated activity does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // First, determine if the playlist is being loaded or expanded.
        if (!Radio24816_PlaylistManager.isLoadingOrExpanding(this)) {
            // No manager work is running. Expandable arrays need a load, since refreshNeeded keeps
            // the refresh menu item; other arrays give the playlist right away.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio24816_track_types, R.array.Radio24816_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; when the info dialog was showing or
                // fetching, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // getPlaylistMode returns SEQUENTIAL here, because neither playlist nor
                // audioService has been set yet in a new activity. The playlist's id ends up as
                // the class name assigned on tracksBuilder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24816/radio_playlist_249763_137436_24816";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio24816_track_files, R.array.Radio24816_track_titles,
                        R.array.Radio24816_track_descriptions,
                        R.array.Radio24816_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // The service is not bound yet, so refreshTrackList only installs the adapter and
                // scroll position; any auto-play waits for onServiceConnected.
                refreshTrackList();
            }
        }
        else {
            // While the manager is already busy, expandability is only recomputed without saved
            // state; a restored activity keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio24816_track_types, R.array.Radio24816_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the spinner; if the menu does not exist yet,
            // startRefreshSpinner only records the request.
            if (Radio24816_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display dis = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dis != null) {
            rotation = dis.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the icon color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here stops a result from arriving after the activity is gone;
        // onSaveInstanceState has already stored pendingTrack by this point.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The share item is forced into the toolbar with its own icon when sharing is enabled and
        // removed otherwise.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconResId = R.drawable.ic_share_black_24dp;
                    share.setIcon(iconResId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only when a refresh is needed; a spin requested before the
        // menu existed starts now that the item can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that leave return_value false go on to the superclass. That includes both shuffle
        // items, which change the mode and still reach super.
        boolean return_value = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return_value = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return_value = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return_value = true;
                }
                break;

            case R.id.share:
                String shareText = "";
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + current.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                return_value = true;
                break;

            // Stopping goes through a service intent built from the service's own stop action and
            // class, so it works even while the service is not bound to this activity's playlist.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioList = new Intent(audioService.getStopAction(), null, Radio24816.this,
                            audioService.getClass());
                    startService(audioList);
                }
                return_value = true;
                break;

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return_value = true;
                break;

            // The list position and playback state are saved before the expansion replaces the
            // playlist.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                return_value = true;
                break;
        }

        if (return_value == false) {
            return_value = super.onOptionsItemSelected(item);
        }

        return return_value;
    }

    /**
     * Handles the items of the track context menu; the group id selects the action
     * and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id is the track index, as
        // onCreateItemContextMenu adds them; an item id of -1 or an unknown group goes to the
        // superclass.
        boolean return_value = true;

        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {

                // Storing pendingTrack before showDialog(3) matters: onPrepareDialog(3) starts the
                // fetch for whatever pendingTrack holds.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a sound needs two grants in order: write settings first, then storage.
                // Without write settings the choice is parked in pendingType and pendingPosition
                // and resumed in onActivityResult.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureSavePermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureSavePermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureSavePermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;

                // Uses the same describeTrack text as the toolbar share, with the station name
                // when the item gives none.
                case 4: // share
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(selectedIndex);
                            if (currentItem != null) {
                                String shareText = describeTrack(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // The play request is wrapped in a PendingIntent that the cache service fires once
                // the download finishes. Each PendingIntent gets a fresh IdGenerator request code,
                // because intents that differ only in extras would otherwise match and replace one
                // another.
                case 11: // cache, then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        // Check to see if it is valid to call download
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int nextId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String nextTitle = selectedItem.title;
                            Intent innerIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                            innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", selectedIndex);
                            innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio24816_PlaylistManager.getPrefsName());
                            if (nextTitle != null && !nextTitle.isEmpty()) {
                                innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", nextTitle);
                            }
                            // The playlist load intent goes along as its own PendingIntent extra,
                            // with its own request code.
                            Intent loadIntent = Radio24816_PlaylistManager.createLoadIntent(this,
                                    "Radio24816_playlist.json");
                            innerIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent nextIntent = PendingIntent.getService(this, nextId, innerIntent, 0);
                            if (nextIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, nextIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", nextIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download: same checks as case 11, but no play intent is attached and
                // AUTOPLAY is false.
                case 12: // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        // Check to see if it is valid to call download
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; no intent fallback exists here.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Only the track the service is currently playing from this same playlist can be
                // paused; any other index is ignored.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                        if (wasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio24816.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                        if (wasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio24816.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // The current track also has the service's position reset. Any track's saved
                // progress is set to 0 when the cache service is bound, and the list is redrawn
                // only when something was reset.
                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedIndex);
                        if (wasPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String selectedUrl = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress2(selectedUrl, 0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            // A track that is not playing only has its cached progress cleared,
                            // which needs the bound cache service.
                            String selectedUrl = playlist.getUri(selectedIndex);
                            audioCacheService.setProgress2(selectedUrl, 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter listAdapter = trackList.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Like downloads, deletion falls back to a DELETE intent for the cache service
                // when it is not bound.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return_value = super.onContextItemSelected(item);
                    break;
            }
        } else {
            return_value = super.onContextItemSelected(item);
        }

        return return_value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant, the parked action continues to the
        // storage check; without it, the parked action is dropped.
        switch (requestCode) {

            // return from write settings
            case SAVE_FILE_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        ensureSavePermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll position; OK and cancel both end
            // showingTrackInfo.
            case 2:
                LayoutInflater li = LayoutInflater.from(this);

                // The layout for the dialog (audio_track_info.xml)
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            // Dialog 3 is the indeterminate wait shown while metadataTask runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the task and removes the dialog, so the next
                        // showDialog(3) builds a new one; nothing happens when no task is
                        // recorded.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {
                // Play always hands the activity's playlist to the service and starts its current
                // index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio24816.this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio24816.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio24816.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // While the service plays this playlist, it moves to the previous track itself;
                // otherwise only the local playlist's position moves and the list is redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, Radio24816.this, audioService.getClass());
                        startService(playIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, Radio24816.this, audioService.getClass());
                        startService(playIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:

                    // Toggles between SEQUENTIAL and SHUFFLE based on the current mode and shows a
                    // toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or a null mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                    // repeating_all_songs toast.
                    Playlist.RepeatMode lastMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (lastMode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it has to tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context menu group that ensureSavePermission used as the
        // code, and pendingPosition still holds the track. A refusal or an empty result array does
        // nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked action is cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this,"material");
    }

    /**
     * Fills the track info dialog (2) with the current values, or starts
     * fetching the track info for the pending track (3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section has a heading, a line and a text view. All three are shown when the
                // value is non-empty and all three are hidden otherwise, so a view missing from
                // the layout is skipped.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            String unnamedTrack = getString(R.string.track_has_no_title);
                            titleView.setText(unnamedTrack);
                        }
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUrl = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistUrl != null) {
                            artistUrl.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistUrl != null) {
                            artistUrl.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumUrl = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumUrl != null) {
                            albumUrl.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumUrl != null) {
                            albumUrl.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearUrl = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearUrl != null) {
                            yearUrl.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearUrl != null) {
                            yearUrl.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUrl = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUrl != null) {
                            shoutcastUrl.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastUrl != null) {
                            shoutcastUrl.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUrl = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUrl != null) {
                            descriptionUrl.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs on a later pass of the message
                            // queue, after the newly set description has been laid out; scrolling
                            // at once could be clamped to the old content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionUrl != null) {
                            descriptionUrl.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Picks the fetch by track kind: a stream status page for live streams, the
                // asset's tags for packaged files, and HttpInfoTask for everything else. Each task
                // is recorded in metadataTask so it can be cancelled.
                final AudioItem oldPendingTrack = pendingTrack;
                if (oldPendingTrack != null) {
                    if (oldPendingTrack.type.isLiveStream()) {
                        // A stream whose uri matches lastBadHtml is not fetched again, and its
                        // info is shown from the item alone.
                        if (differsFromLastBadHtml(oldPendingTrack.uri)) {
                            pendingTrack = oldPendingTrack;
                            // The status goes to showTrackInfo; a page that is no status page
                            // is remembered in lastBadHtml, which is saved under STATE_BAD_HTML
                            // (Radio24816DownloadListener).
                            StreamInfoTask.DownloadListener2 callbacks = new Radio24816DownloadListener(this, oldPendingTrack);
                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            metadataTask = task;
                            task.execute(oldPendingTrack.uri);
                        }
                        else {
                            // TrackInfo2.empty() makes fillTrackInfo show only the item title and
                            // description.
                            showTrackInfo(oldPendingTrack, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = oldPendingTrack;
                        // The file's tags fill the dialog (Radio24816TrackInfoListener).
                        TrackInfoListener callbacks = new Radio24816TrackInfoListener(this, oldPendingTrack);

                        // Assets are opened through an AssetFileDescriptor, with the playlist
                        // folder as prefix when there is one. Example: folder "music" and url
                        // "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
                        // playlist may still be null here, which gives no folder.
                        if (oldPendingTrack.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            metadataTask = task;
                            try {
                                String path = oldPendingTrack.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String assetPath = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + path : path;
                                AssetFileDescriptor file = getAssets().openFd(assetPath);
                                task.execute(file);
                            } catch (IOException exception) {
                                // When the asset cannot be opened, no task runs. The wait dialog
                                // is swapped for the info dialog on the handler, filled from the
                                // item alone.
                                exception.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(oldPendingTrack, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-stream tracks are fetched from their uri.
                            HttpInfoTask task = new HttpInfoTask(callbacks);
                            metadataTask = task;
                            task.execute(oldPendingTrack.uri);
                        }
                    }
                }
                else if (uiHandler != null) {
                    // A restored progress dialog with no pending track has nothing to fetch, so it
                    // is removed on the next handler pass with unable_to_get_track_info
                    // (Radio24816ErrorRunnable).
                    uiHandler.post(new Radio24816ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Clears the pending request and shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared at once, while the dialog work is posted so it runs on the
        // main thread. Dialog 3 is removed before dialog 2 is filled and shown.
        metadataTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: its task and track are dropped, and the dialog starts scrolled to the
     * top. Used by the tag and fallback callbacks (Radio24816TrackInfoListener, Radio24816ShowInfoRunnable).
     */
    void cancelTrackInfoRequest() {
        metadataTask = null;
        pendingTrack = null;
        trackInfoScrollY = 0;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides.
     */
    void applyTrackInfo() {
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
     * Puts the title into a track info dialog that is already showing. Its other sections are
     * filled by onPrepareDialog when showDialog follows.
     */
    void prepareTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle);
            }
        }
    }

    /**
     * Sets the info dialog texts from the item and, for a real stream result, from the stream
     * status. Artist, album and year are always cleared, and the description always comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity and treated like null: the title is used alone
        // and the stream section stays empty.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Morning" and song title "News" give "Morning", two line breaks,
            // then "News"; an empty song title leaves "Morning" alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline by whether
            // status is non-zero, current and unique listeners, peak listeners, maximum listeners,
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen re-checks the manager's status: EXPANDED asks for a new
        // expansion, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            // AdHelper.reset runs before the status is read, and only for expandable playlists.
            PlaylistStatus status = Radio24816_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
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

    @Override
    protected void onPause() {
        // Saves the list position and playback state on every pause and clears the retaining flag
        // set by onRetainCustomNonConfigurationInstance.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping a non-configuration instance; onPause
        // clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the list scroll position and the playlist's state and current track.
     */
    private void savePlaybackState() {

        // Needs the layout manager, so nothing is saved before onCreate has set it up.
        if (trackLayoutManager != null) {
            // The first completely visible row is stored; -1 when no row is fully visible is
            // stored as 0, the top of the list.
            int lastVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisiblePosition == -1) {
                lastVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, lastVisiblePosition);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are handed to the manager for saving, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio24816_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds in either the bound or the binding state, so a connection requested in onStart
        // is released even if it never arrived.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones next time.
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

        // Stops the progress chain posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Cleared so the next start looks the views up again and refreshPlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the info dialog and menu state that onCreate reads back. pendingTrack is written
        // only when a fetch is running, and its presence alone tells onCreate that one was.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable(STATE_PENDING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(STATE_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SCRUFFY, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_TEXT, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_SPINNER, refreshSpinning);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        savedInstanceState.putBoolean(STATE_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebinds both services and re-registers the three local receivers, which onStop released,
        // then refreshes the controls from whatever service connection is already up.
        playMode = PodcastPreferences.getPlayerType(this);

        boolean bindIt = !audioBound && !audioBinding;

        if (bindIt) {
            audioBinding = true;
            // The bind intent carries a START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts feed AudioServiceReceiver: state, now-playing text, position, track
        // change and error.
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At this point the service may not be connected yet; onServiceConnected repeats this
        // refresh.
        refreshPlaybackUi();
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing, or when the service holds a different
        // playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void refreshPlaybackUi() {
        // Controls are only updated while the service plays this playlist, so another screen's
        // playback leaves them as they are.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                // The title is rewritten only after trackTitleView was cleared by playTrack or
                // onStop; otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int milliseconds = audioService.getPosition();
                String currentTime = milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00";
                setTimeText(currentTime);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing pending callbacks before posting keeps a single progress chain
                        // running.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when playback is requested and the service plays this playlist;
        // otherwise play shows. The two buttons are always in opposite states.
        showPause = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String newText) {
        // Looked up on first use so calls before the controls exist do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newText);
        }
    }

    private void stopRefreshSpinner() {
        // Collapsing the action view ends the spinner; the flag is cleared even without a menu
        // item, so no deferred spin is left.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startRefreshSpinner() {
        // With the item present the spin starts now and nothing stays pending; without it the
        // request waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            // Will spin as soon as the options menu is created.
            refreshSpinning = true;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Entries use the action as group id and the track position as item id, which
        // onContextItemSelected decodes. Only valid positions get a menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same check setRingtoneFromTrack makes.
            if (ringtoneAllowed && hasTelephony()) {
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
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasCachedFile(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the
        // cache path the service maps it to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have just set playlist to newPlaylist. When the service's playlist does not
        // match it but isSameAs it, the service's current track is located in the new list and
        // selected there.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when its item equals the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item, then by uri.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemIndex = newPlaylist.indexOf(currentItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist, before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the playlists relate; a service on an
            // unrelated playlist returned above and keeps it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        int resourceId;

        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream, and for ringtones that the device has telephony; each failure ends in its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int position, int type) {

        // First, check to see if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Then, get the playlist and the item
            if (playlist != null) {

                // An invalid position gives a null item instead of calling getItem with it.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Only set the ringtone if the item is not streaming
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The outcome comes back as the RINGTONE_SET or ERROR broadcast that
                            // SetRingtoneReceiver is registered for.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No selected item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String describeTrack(AudioItem currentItem) {
        // Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". For
        // a URL item a space and the uri follow, and the whole text is wrapped in listening_to.
        String shareText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis opens only when at least one of artist, album or year is
                // present, and parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (currentItem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }
                shareText = title;
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                // Without a title the uri alone is used; with neither, the result stays empty and
                // callers fall back to the station name.
                shareText = currentItem.uri;
            }
        }
        // The result is wrapped in the listening_to text only when a title or URL was found;
        // otherwise it stays empty.
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 writing system settings needs no runtime grant, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int type, final int position) {
        // The action is parked before the rationale shows, so onActivityResult can resume it after
        // the settings screen.
        pendingType = type;
        pendingPosition = position;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the write settings permission
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this package and returns through
                        // onActivityResult with SAVE_FILE_REQUEST_CODE.
                        writeSettings.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(writeSettings, SAVE_FILE_REQUEST_CODE);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private void ensureSavePermission(int type, int position) {

        // Parked first, because onRequestPermissionsResult reads pendingPosition when the grant
        // arrives.
        pendingType = type;
        pendingPosition = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the storage permission, a rationale is shown first when the system asks for one;
        // otherwise the request goes out directly. In both cases the request code is the action
        // type.
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String writeRationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(writeRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals the type parked above, unless the
                                // dialog was dismissed and reset it.
                                ActivityCompat.requestPermissions(Radio24816.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio24816.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission already granted the sound is set right away, and the parked
            // action is cleared.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk
     * and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the playlist and services through this reference without checking
         * it, so it has to be assigned before execute.
         */
        Radio24816 activity;

        @Override
        protected final Object doInBackground(Object[] ignored) {
            // changed records whether any cache entry was updated, which decides whether
            // onPostExecute redraws the list; each loop also stops early when the task is
            // cancelled.
            boolean changed = false;
            boolean schedule, keep;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // keep is whether cached files may count as present; schedule is whether queued
                // downloads may start now.
                keep = CachePolicy.isStorageAvailable();
                schedule = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Playback statuses are only touched when the service plays this playlist, and
                    // only the service's current item can be marked as playing, streaming or
                    // paused.
                    boolean shouldPlay = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used, so no
                    // item here matches as current.
                    AudioItem currentTrack = shouldPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem current = activity.playlist.getItem(index);
                        if (current != null) {
                            String fromUrl = current.uri;
                            boolean isCurrent = current.isSameAs(currentTrack);
                            // Untracked uris are skipped entirely, apart from the current-item
                            // status below.
                            if (activity.audioCacheService.isTracked(fromUrl)) {
                                CacheItem value = activity.audioCacheService.getCacheItem(fromUrl);
                                // An entry marked available loses that mark when storage is
                                // unavailable or its file is gone. A DOWNLOADED entry that was not
                                // available becomes available if its file exists, or drops back to
                                // NONE.
                                if (value.available) {
                                    if (!(keep && activity.hasCachedFile(value.path))) {
                                        activity.audioCacheService.setAvailable(fromUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (value.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.hasCachedFile(value.path)) {
                                        activity.audioCacheService.setAvailable(fromUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the CacheItem read before the updates above, so
                                // the checks below see the entry's earlier state.
                                CacheItem.CacheState state = value.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (schedule && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(current.uri);
                                    }
                                }
                                else {
                                    // Entries left in PLAYING or STREAMING for a track that is no
                                    // longer current, or while another playlist plays, become
                                    // STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!shouldPlay || !isCurrent) {
                                            activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service while it
                            // plays, or PAUSED; a stopped service leaves its status as it is.
                            if (shouldPlay && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only file availability is reconciled; playback
                    // statuses are left alone.
                    int n = activity.playlist.size();
                    for (int index = 0; index < n && !isCancelled(); ++index) {
                        AudioItem current = activity.playlist.getItem(index);
                        if (current != null) {
                            String fromUrl = current.uri;
                            if (activity.audioCacheService.isTracked(fromUrl)) {
                                CacheItem value = activity.audioCacheService.getCacheItem(fromUrl);
                                if (value.available) {
                                    if (!(keep && activity.hasCachedFile(value.path))) {
                                        activity.audioCacheService.setAvailable(fromUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (value.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.hasCachedFile(value.path)) {
                                        activity.audioCacheService.setAvailable(fromUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService temp = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;
            // The list is redrawn only when the task finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
        // manager counts as having telephony.
        boolean setWhenReady = true;
        if (setWhenReady) {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                setWhenReady = false;
            }
        }

        return setWhenReady;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback controls from the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist or is not connected.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name; valueOf throws on a missing
                    // or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Playing:
                            refreshPlaybackUi();
                            // Playing shows pause and starts the blinker after refreshPlaybackUi
                            // has restarted the progress chain.
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped resets the seek bar and time to zero, shows play, and blanks a
                        // title that does not already read no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (timeCurrentView != null) {
                                    blinker.start();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Paused shows play and stops the blinker; the time text keeps its last
                        // value.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so rows can show the new playback state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the seek bar when there is one; the time text is
                    // set either way.
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    }
                    else {
                        int value = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(value));
                    }
                }
                else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. While stopped, a title that is
                    // not no_track is blanked, matching the Stopped branch.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // Keep the title blank while stopped once it has been cleared.
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                }
                else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a missing message leaves the title unchanged.
                    String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String newText) {
        // statusText is stored even when the view is missing, so onSaveInstanceState and the
        // stopped checks see the latest text.
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    private void playTrack(int index) {

        // The local current index moves even when nothing can play, for example with the service
        // not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        boolean canPlay = false;
        PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is taken from the adapter rather than the playlist, so nothing plays while the
        // adapter does not exist yet.
        AudioItem trackItem = listAdapter != null ? listAdapter.getItem(index) : null;
        if (trackItem != null) {
            canPlay = true;
        }
        // The service gets the playlist with auto-play off and is told to play the index; the
        // intent carries no player type extra, unlike the play button's.
        if (canPlay && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the refresh below or the next connection rewrites the title from the
            // service.
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the controls.
            if (!audioBound) {
                audioBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            // The mode comes from the activity's playlist first, then from the service, and is
            // SEQUENTIAL when neither exists.
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager loads the saved playlist file; the result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.action.LOAD", null, this, Radio24816_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24816_playlist.json");
        // The max age is in milliseconds: onCreate and onRestart pass one day, or 0 when the info
        // dialog was showing or fetching.
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void requestPlaylistExpand() {
        // Asks the manager to expand the resource arrays into a playlist and save it afterwards;
        // the result arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING.
        Intent expandIntent = new Intent("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio24816_PlaylistManager.class);
        // The manager receives, through its shared slot, a playlist built with only source,
        // current shuffle mode and repeat off; the id that sticks is the class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24816/radio_playlist_249763_137436_24816";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio24816_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24816_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24816_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24816_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24816_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24816_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshSpinner();
    }

    private void refreshTrackList() {

        // Nothing is done before onCreate has found the RecyclerView.
        if (trackList == null) {
            return;
        }
        // The adapter is created on the first call and given the new playlist afterwards, so list
        // scroll state and listeners stay in place.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio24816));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the last viewed track.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or the top when none was saved.
            int lastVisiblePosition = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(lastVisiblePosition);
            }
        }

        // Auto-play needs both a playlist and a connected service; otherwise onServiceConnected
        // handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsSame = playlist.isSameAs(servicePlaylist);
                // The service is taken over only when it is stopped, or paused on a different
                // playlist; a service playing, or paused on this playlist, is left alone. The
                // request is consumed either way.
                boolean serviceWillPlay = audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame);
                if (serviceWillPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumeFromStart = false;
            }
            else if (resumeFromStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsSame = playlist.isSameAs(servicePlaylist);
                boolean serviceWillPlay = audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame);
                if (serviceWillPlay) {
                    playTrack(0);
                }
                resumeFromStart = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // The file named by PREFS_CONTEXT, separate from the store that getPreferences returns.
        return getSharedPreferences(PREFS_CONTEXT, Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Both the activity's playlist and the service's copy get the mode, since they may be
            // different objects.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted by enum name; the toast shows only for a non-empty
                // message, so menu changes pass null and stay silent.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, while the local playlist's field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's shared slot, not the intent; the intent only
        // names the file.
        Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.action.SAVE", null, this,
                Radio24816_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24816_playlist.json");
        Radio24816_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean playNow;

            if ("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list if it
                // has none or holds the same playlist as the old one.
                playNow = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // A reloaded playlist keeps the current repeat and shuffle modes, whatever was
                // stored with it.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat and shuffle are captured from the old playlist before newPlaylist
                // replaces it, and copied onto the new one.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio24816_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service gets the new list before the adapter does, so the current index
                    // found there shows up when the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // A loaded playlist is saved again right away.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without saving here, because the expand request
                // already asked the manager to save, and the spinner is stopped at the end.
                playNow = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio24816_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            }
            else if ("com.mivorio.dev137436.app249763.Radio24816.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (errorStatusName != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, stopping the spinner that requestPlaylistExpand started.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusName);
                    switch (errorStatus) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the single toast is created on first use and then
        // only has its text replaced.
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

}
