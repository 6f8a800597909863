/*
 * A radio playlist screen that shows a playlist in a RecyclerView and controls playback by sending
 * intents to a bound AudioService. The playlist is built straight from resource arrays, or, when
 * it is expandable, loaded, expanded and saved as a json file through Radio92960_PlaylistManager,
 * whose results come back as local broadcasts. The `playlist` and `audioService` fields are shared
 * by nearly every method, and both may be null, so each use is guarded. onStart binds the audio
 * and cache services and registers three broadcast receivers, and onStop undoes all of it;
 * onServiceConnected then reconciles this playlist with the service's playlist and runs any
 * pending autoplay. Context-menu actions cover track info, shown through progress dialog 3 and
 * info dialog 2, sharing, downloading, and setting a ringtone after a two-step permission flow.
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
 * Serves as the click listener for the play, pause and stop buttons. It also receives row clicks
 * and context-menu creation from PlaylistAdapter, which is why refreshPlaylistView passes this
 * activity to the adapter three times.
 */
public class Radio92960 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady only when a real background colour (not -1) arrives, and then
     * painted onto the controls layout.
     */
    private int toolbarColor;

    // Playlist / UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the playlist manager's result after a load or expand. It
     * is null until one of those paths, or the resource build in onCreate, fills it.
     */
    private Playlist playlist;

    // Controls (may be null)
    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById and cached. trackTitleView is set back to
     * null in playTrack and onStop so the next lookup finds the current view, and
     * refreshPlaybackUi uses that null to decide when to rewrite the title.
     */
    private TextView currentTimeView;
    /**
     * Cached title view; while it is null, refreshPlaybackUi writes the service's now-playing text
     * into it.
     */
    private TextView trackTitleView;

    // UI play/pause/stop
    private ImageButton pauseButton;
    /**
     * Looked up in onCreate after the controls stub is inflated, and again by updatePlayButtons if
     * still null.
     */
    private ImageButton playButton;
    private ImageButton stopButton;

    // Receivers / service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null value means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, so it exists before onStart registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected and onStop
     * change only the bound flags, so this reference can outlive the binding.
     */
    private AudioService audioService;

    // Service bindings
    private boolean serviceBound = false;
    /**
     * Connection for AudioService. It is bound in onStart, or in playTrack when no binding exists,
     * and unbound in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference, and get() can return null;
            // that is why the steps below check audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update UI
            refreshPlaybackUi();

            // Blink the time text if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (progressBlinker != null)
                    progressBlinker.start();

            // Both a playlist and a service are needed to reconcile. A null or empty service
            // playlist is replaced by this one. A non-empty service playlist from a different list
            // is left alone, so playback of that list continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both sides describe the same playlist, the activity takes the service's
                    // object. The list then shows the current index and state that the service
                    // moves, and the adapter is switched to the same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Notify list adapter of the change
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service had nothing to play, so it gets this playlist, with player type
                    // 3 and autoplay off, as in the branch above.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay specified track, or first track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * cacheBindRequested is set when bindService is called in onStart, and cacheBound is set once
     * the connection arrives. onStop unbinds when either is true, so a bind still in flight is
     * released too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on every connection, so each bind from onStart switches the cache to
            // "audio_cache.dat" and then merges "Radio92960_cache.dat" into it again. changeCache
            // is called before loadAndMerge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.changeCache("audio_cache.dat");

            // Load cache from disk
            audioCacheService.loadAndMerge("Radio92960_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped along with the binding.
            cacheLoader = null;
        }
    };

    // Sync tasks
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;

    // Track info (stream/asset/http)
    private View trackInfoView;
    /**
     * The track-info fields hold the texts that onPrepareDialog puts into dialog 2.
     * onSaveInstanceState saves them and onCreate restores them, so an open info dialog survives
     * recreation with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when the menu asks for info and cleared when
     * a result is shown, the fetch is cancelled or the activity is destroyed. When it is non-null,
     * onSaveInstanceState stores it as a parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task (stream, asset or http). The progress dialog's cancel listener and
     * onDestroy cancel it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri by isDifferentFromLastBad, so a stream whose status fetch
     * failed is not queried again. Being volatile, a write from another thread is seen by the
     * UI-thread check. It is saved in and restored from the instance state.
     */
    volatile String lastBadHtml;

    // Misc UI flags
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and by each autoplay consumer; when true, track 0 is played once the
     * service and playlist are both ready.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The refresh item from the options menu. It is null before the menu exists or when
     * refreshNeeded removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
     * can expand the item later. It is kept across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;

    // Ringtone pending actions
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Starting values kept until applyThemeColor replaces them. When no toolbar theme attribute
     * resolves, themeColor keeps this value.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;

    /**
     * Prevents onStart from binding again while a bind is pending; playTrack also sets it when it
     * binds. onStop clears it after unbinding.
     */
    private boolean serviceBindRequested = false;

    // Context menu options
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed adds the per-row share entry (group 4); shareVisible pins the share action in
     * the options menu or removes it.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // UI resources
    int appNameResId = -1;

    /**
     * Flipped on each blink tick. The time text is shown on ticks where it is true and hidden on
     * the others.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts onto the main thread. showTrackInfo
     * and onPrepareDialog use it to open dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    // Runtime flags
    private int autoPlayTrack = -1;

    /**
     * Started while this playlist is paused and stopped on every other state and in onStop.
     * Whoever stops it must make the time view visible again, because the last tick may have
     * hidden it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the time text, and the seek bar if one was found, from the service position. It
     * posts itself again after 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                // A position of -1 means the service has none, so "0:00" is shown instead of a
                // formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else {
                // Without a seek bar, only the time text is updated, and the next run is posted on
                // the time view instead.
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". A shareable url is appended after a space. An item with no title uses only
     * its url. A non-empty result goes through the listening_to string, otherwise it is empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String yearTitle = item.year;

                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistTitle = artistTitle != null && artistTitle.length() > 0;
                boolean hasYearTitle = yearTitle != null && yearTitle.length() > 0;

                // Only the parts present are joined with ", " inside one pair of parentheses.
                // Artist "B" with year "1999" gives "Song (B, 1999)", a year alone gives "Song
                // (1999)", and no parts leave the title bare.
                if (hasAlbumTitle || hasArtistTitle || hasYearTitle) {
                    itemTitle += " (";
                    if (hasAlbumTitle) {
                        itemTitle += albumTitle;
                        if (hasArtistTitle) {
                            itemTitle += ", ";
                            itemTitle += artistTitle;
                            if (hasYearTitle)
                                itemTitle += ", " + yearTitle;
                        }
                        else if (hasYearTitle)
                            itemTitle += ", " + yearTitle;
                    }
                    else if (hasArtistTitle) {
                        itemTitle += artistTitle;
                        if (hasYearTitle)
                            itemTitle += ", " + yearTitle;
                    }
                    else if (hasYearTitle)
                        itemTitle += yearTitle;
                    itemTitle += ")";
                }

                // Only items with a shareable url get the uri appended. For example, "Song (A)"
                // becomes "Song (A) http-uri".
                if (item.isUrl()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }

                title = itemTitle;
            }
            else {
                // Item without a title, use its url
                String streamName = item.uri;
                if (streamName != null && streamName.length() > 0)
                    title = item.uri;
            }
        }

        // Returning "" instead of a formatted string lets the share handlers fall back to the
        // station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Check permission before setting the requested ringtone type.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // The pending values are stored first because the result comes back later, through
        // onRequestPermissionsResult or the dialog's buttons. Those handlers read or reset these
        // fields.
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemIndex;

        // Writing the ringtone file needs WRITE_EXTERNAL_STORAGE; only when it is already granted
        // does the switch below run at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, invoke the permission request dialog.
                //

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Radio92960.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal or any other button drops the pending request so a
                                // later permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // requestCode is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
        else {
            // Maps request codes 1, 2 and 3 onto the RingtoneManager types. Any other code sets
            // nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD "Radio92960_playlist.json". The extra passes
     * maxAgeMillis as its maximum age: onCreate passes a day or 0, and onRestart passes a day. The
     * receiver registered in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.LOAD", null, this, Radio92960_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92960_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to uiHandler. The
     * dialog calls therefore run on the main thread, whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) opens, so the
                    // two are never stacked.
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by identity, so only that shared instance
                    // counts as "no stream info". Artist, album and year are always blanked for
                    // streams. The stream block is five lines: status, current and unique
                    // listeners, peak, max and bitrate.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title from the stream is added under the station title after a
                        // blank line: title "Station" with song "Tune" gives "Station", an empty
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 reads as offline and any other value as online. The
                        // remaining lines fill the listener and bitrate format strings from the
                        // info fields.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, even when stream info
                    // is present.
                    trackInfoDescription = item.description;

                    // A fresh result always opens at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Because showDialog calls onPrepareDialog each time, the fields set above are
                    // what the dialog shows, even when the dialog object is reused.
                    showDialog(2);

                    String url = item.uri;
                    isDifferentFromLastBad(url);
                }
            });
        }
    }

    /**
     * Set the shuffle mode and notify the audio service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the UI playlist
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // Set the audio service playlist
        Playlist servicePlaylist = null;
        // The service may hold a different playlist object from the UI, so the mode is written to
        // both. It is then stored under "PLAYLIST_MODE" in the getPrefs file; commit writes
        // synchronously.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name, for example "SHUFFLE".
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Set the repeat mode and notify the audio service.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, while the UI playlist's field is written
        // directly. The mode is then stored as "REPEAT_MODE".
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Ask for permission with the given message.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons, so the callers tell them apart by `which`. Dismissing
        // with back or a tap outside goes to the cancel listener, where the callers drop the
        // pending request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playback is on and the service plays this playlist. If
        // `playing` is true but the service is on another list, the play button stays visible.
        boolean playButtonVisible = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playButtonVisible ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false while the cache service is unbound or the name is null or empty. Otherwise it
     * checks the file at the path the service derives from the name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio92960TrackInfoListener, Radio92960ShowInfoRunnable).
     */
    static void clearTrackInfo(Radio92960 radio) {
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
    static void prepareTrackInfo(Radio92960 radio) {
        if (radio.trackInfoArtist == null)
            radio.trackInfoArtist = "";
        if (radio.trackInfoAlbum == null)
            radio.trackInfoAlbum = "";
        if (radio.trackInfoYear == null)
            radio.trackInfoYear = "";
    }

    /**
     * Puts the title into a track-info dialog that is already showing. The dialog's other sections
     * are filled by onPrepareDialog when showDialog follows.
     */
    static void updateTrackInfoViews(Radio92960 radio) {
        if (radio.showingTrackInfo && radio.trackInfoView != null) {
            TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(radio.trackInfoTitle);
        }
    }

    private boolean isDifferentFromLastBad(String html) {
        // Returns true for any non-null uri while lastBadHtml is null. Otherwise it returns true
        // only when the uri differs from the remembered value.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ask the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Save the ringtone type request
        pendingRequestCode = requestCode;
        // Stored before the dialog so onActivityResult can resume the request after the system
        // settings screen returns.
        pendingRingtoneType = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for the write settings permission
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own write-settings page. The screen
                        // reports back through onActivityResult with
                        // PERMISSION_WRITE_SETTINGS_REQUEST_CODE.
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(writeSettingsIntent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Updates the service playlist with the given playlist from the playlist manager.
     */
    private void setCurrentPlaylistFromManager(Playlist uiPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over directly, skipping the index and state carry-over.
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // Called after the `playlist` field already points at uiPlaylist, so this asks
                // whether the service already holds that object. If it does, only the playback
                // state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing a different playlist, so it is left untouched; this
                    // return also skips setPlaylist below.
                    if (!servicePlaylist.isSameAs(uiPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is found again by equality, then by
                    // uri: for example, an item that was at index 4 and now sits at 2 in the new
                    // list gives index 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = uiPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = uiPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index of -1 or out of range leaves uiPlaylist's own index unchanged.
                    if (uiPlaylist.isValidIndex(currentIndex))
                        uiPlaylist.setCurrentIndex(currentIndex);
                }

                // Keep the playing state of the service playlist
                uiPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or the same one; the service then plays
            // from the new object with player type 3.
            audioService.setPlaylist(uiPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a toast message that will automatically disappear.
     */
    private void showToast(String message) {
        // Empty or null messages are ignored. The same Toast is refilled and shown again.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int toolbarColor) {
        // -1 means no colour was given: the icon colour is derived from the primary colour of the
        // toolbar theme attribute. If that attribute does not resolve, themeColor is left as it
        // was.
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                toolbarColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId));
                this.themeColor = toolbarColor;
            }
        }
        else {
            this.themeColor = toolbarColor;
        }

        // The alternate colour starts equal to themeColor and is replaced by an accent colour only
        // when the toolbar theme resolves.
        this.themeColorAlt = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId), themeColor);
        }

        ImageView iconView;

        // The play, pause and stop icons are tinted with SRC_IN, so only their shape keeps the
        // colour. The title and time texts take the same colour.
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null)
            iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // The checks run in this order: external storage mounted, a playlist present, a valid
        // index, not a live stream, and phone service for a ringtone. Each failure shows a long
        // toast and stops.
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

            // Make sure we have a playlist
            if (playlist != null) {

                AudioItem currentItem = null;
                if (playlist.isValidIndex(itemIndex))
                    currentItem = playlist.getItem(itemIndex);
                if (currentItem != null) {
                    // Cannot set live stream as ringtone
                    if (currentItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Create intent to start the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title for onSaveInstanceState and for the no_track comparisons in
        // the receiver, even if the view is not found.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The playlist index is moved first. The item is then taken from the adapter, so nothing plays
     * while the adapter is missing or has no item at that position.
     */
    private void playTrack(int position) {
        // Notify playlist to select a new track
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Find item to play
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(position);

        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent, with player type 3 and
            // autoplay off, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the service which in turn starts the AudioService playing in the background
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Forget the title view so it is looked up again
            trackTitleView = null;

            // audioService can still be set after onStop or a disconnect cleared serviceBound. In
            // that case the service is bound again, and onServiceConnected refreshes the screen;
            // when it is already bound, the screen is refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int strResId;

        // Only the three RingtoneManager types have names. Any other value throws, so callers pass
        // only those constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(strResId);
    }

    private static String getAnalyticsEventName() {
        final String itemType = "Radio";
        // Yields "radio_event".
        return itemType.toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from the four resource arrays through the manager's EXPAND action,
     * saving the result to the json file afterwards.
     */
    private void reloadPlaylistFromResources() {
        // Reload playlist from resources
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92960_PlaylistManager.class);

        // Playlist builder will be queued
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio92960/radio_playlist_249763_137436_92960";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The built playlist, with its id, AUTOMATIC source, current shuffle mode, repeat off and
        // owner class, is handed to the manager before the EXPAND intent starts.
        Radio92960_PlaylistManager.setCurrentPlaylist(builder.build());

        // AudioItem resources to add
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92960_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92960_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92960_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92960_track_types);

        // Save results in the given playlist file
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92960_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING calls hideRefreshMenu.
        updateRefreshMenu();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with the row layout for this screen. Later calls only give
        // it the new playlist, so rows are not rebuilt from scratch.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio92960);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // Restores the scroll position that savePlaybackPosition stored under "listIndex" in this
        // activity's own preferences, defaulting to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Autoplay first track?
        if (playlist != null && audioService != null) {

            // Autoplay specified track?
            boolean samePlaylist;
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist. Playing, or paused on this same list, is not interrupted. Either way
            // autoPlayTrack is reset to -1.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play if stopped, or if paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;

            }
            else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Play if stopped, or if paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * A preference file named by that string, separate from the getPreferences file used for the
     * list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The shuffle mode is taken from the UI playlist first, then the service, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode defaultMode = null;
        if (defaultMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, so
            // refreshPlaylistView can scroll back to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The playlist's state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's playlist is the same as this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Request code of the write settings screen. */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * True if the app may write the system settings, which needs a permission since Android M.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again with canWriteSettings rather than taken from resultCode. If
        // it was granted, the stored request continues into the storage-permission check;
        // otherwise it is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True if the device has a mobile phone service.
     *
     * @return True if the device has a mobile phone service.
     */
    private boolean hasPhoneService() {
        // Defaults to true, so a missing TelephonyManager counts as having phone service. Only
        // PHONE_TYPE_NONE turns it off.
        boolean phoneService = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneService = false;

        return phoneService;
    }

    private void updateRefreshMenu() {
        // Expanding the refresh item's action view signals work in progress. Before the menu
        // exists, the request is remembered in progressStartPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
            progressStartPending = true;
    }

    private void hideRefreshMenu() {
        // Also clears the pending flag, so a menu created later does not start the progress again.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * The title text last set, saved as STATE_STATUS_TEXT and restored in onCreate.
     */
    private String statusText;

    /**
     * Retrieve progress info for the currently playing service and update UI.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service is bound and plays this playlist, so another list's
        // playback never changes this screen.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while the view is not cached. playTrack and onStop
                // null it, so the next refresh picks up the new now-playing text.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int progress = audioService.getPosition();
                // A position of -1 shows "0:00"; otherwise the position is formatted.
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending update loop, even when
                    // refresh is called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager and asks it to SAVE under the same file name
        // that loadPlaylist reads, so the next start loads this copy.
        Intent saveIntent = new Intent("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.action.SAVE", null, this, Radio92960_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio92960_playlist.json");
        Radio92960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        // Start playing
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id carries the row position;
        // onContextItemSelected reads both. Invalid rows get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The info entry (group 6) is added only when the row has an item. Otherwise the
                // header uses a generic title, and only the permission-gated entries follow.
                menu.setHeaderTitle(item.title);

                // Add a menu option to show track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add the allowed menu items
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // Group 4 shares the row's description through onContextItemSelected.
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String itemType = "Radio";
        return itemType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or at 0 without a playlist, with player type 3.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop only send the service's own action; the receiver then updates the
                // buttons when the state changes.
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

                case R.id.prev:
                    // When the service plays this list, it moves the track itself. Otherwise only
                    // the local index moves and the list redraws, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        // AudioService will move the playlist
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        // Move playlist and only update the list adapter
                        playlist.previous();
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        // AudioService will move the playlist
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        // Move playlist and only update the list adapter
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    // Toggles shuffle from the current mode: SEQUENTIAL becomes SHUFFLE and
                    // anything else becomes SEQUENTIAL, each with a toast.
                    if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it is
                    // treated as OFF, so the next mode is ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateItemContextMenu; -1 marks an item
        // that is not one of these row entries.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Groups 1 to 3 act only when their entry is allowed. If settings can be written,
                // the storage check follows at once; otherwise the write-settings screen is
                // requested first and onActivityResult resumes.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case 4:
                // Shares the row's description, falling back to "listening to" with the station
                // name when describeItem returns "".
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null) {
                            // Share title and url of the item, or the app name
                            String title = describeItem(currentItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, StationNames.getName(this, appNameResId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Only stores the item and shows progress dialog 3. onPrepareDialog for dialog 3 then
            // starts the fetch that fits the item.
            case 6:
                // Show the track info for the specified track index
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // Store item
                        pendingTrackItem = trackItem;

                        // Show progress dialog
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and plays it when ready. The item must be downloadable and not a
            // live stream.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Cannot download a live stream
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        // Play when track is loaded
                        Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio92960_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", trackTitle);

                        Intent loadPlaylistIntent = Radio92960_PlaylistManager.createLoadIntent(this, "Radio92960_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras count as equal and would
                        // otherwise be reused, so the load intent and the autoplay intent must not
                        // share a code. The embedded load intent lets the service reload this
                        // playlist from its json file when the download finishes.
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Retrieve the file first, then start the service
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent that
                            // carries the same autoplay PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                            else {
                                // Start the AudioCacheService to schedule a download
                                Intent cacheItemIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
                                cacheItemIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheItemIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a download without autoplay, directly or by starting AudioCacheService, under
            // the same checks as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Cannot enqueue live stream
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Download file now or queue download
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(trackItem.uri);
                        else {
                            // Start the AudioCacheService to schedule a download
                            Intent cacheItemIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
                            cacheItemIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    // Remove item from download queue
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the service plays this playlist and the row
            // is its current track, so a menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    // Check if we are currently playing the correct playlist and track
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    // Check if we are currently playing the correct playlist and track
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Resets the play position. For the current track, the service position is reset and
            // the cache progress is set to 0 if the cache is bound. Any other row needs the cache
            // service. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    // Stop playback first if this is the current track
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or by starting
            // AudioCacheService with a DELETE intent.
            case 19:
                // Delete the cached item if one exists
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(trackItem.uri);
                        else {
                            // Start the AudioCacheService to handle the delete
                            Intent deleteCacheFileIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheFileIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", trackItem.uri);
                            startService(deleteCacheFileIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event; unknown groups go to the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92960_activity_title);

        // The controls layout is inflated before the buttons are looked up, because play, pause
        // and stop live in that layout. Passing NO_ID as the inflated id keeps the ids from the
        // layout instead of overriding them.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager set here is the one savePlaybackPosition and refreshPlaylistView use
        // for the list position.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info is being shown or retrieved
        boolean restoringTrackInfo;

        // Check for saved state first
        if (savedInstanceState != null) {
            // Info is being restored either when the dialog was showing or when a fetch was under
            // way, which the saved pending item marks.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_COUNTED_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title line right away, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The menu and playlist flags come back so the options menu rebuilt after recreation
            // matches the old one.
            progressStartPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else
            restoringTrackInfo = false;

        Intent startIntent = getIntent();
        // Read only on a fresh start, so recreating the activity, for example on rotation, does
        // not play the launch track again.
        if (startIntent != null && savedInstanceState == null) {
            // If track specified, play it straight away once the service is connected
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the playlist.
        if (!Radio92960_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its json file by the manager, asynchronously;
            // the view fills in when PLAYLIST_LOADED arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92960_track_types, R.array.Radio92960_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist, reloading it once a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio92960/radio_playlist_249763_137436_92960";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio92960_track_files,
                        R.array.Radio92960_track_titles,
                        R.array.Radio92960_track_descriptions,
                        R.array.Radio92960_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getDefaultPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92960_track_types, R.array.Radio92960_track_files);

            // If the manager is still expanding, refresh progress is shown, or deferred until the
            // menu exists.
            if (Radio92960_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }

        // Use hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Places an ad in the content layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, layout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                // Progress dialog while the track info is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Getting track info, cancel the dialog and task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                               @Override
                                               public final void onClick(DialogInterface dialog, int which) {
                                                   // Closing the dialog either way clears
                                                   // showingTrackInfo, so it is not saved as open.
                                                   showingTrackInfo = false;
                                               }
                                   }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                               @Override
                                               public final void onCancel(DialogInterface dialog) {
                                                   showingTrackInfo = false;
                                               }
                                   }
                        )
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When visible, share is pinned as an always-shown action with its icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and progress requested before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending)
                updateRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled. The pending item and service reference are dropped
        // before the superclass teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before the reload, so refreshPlaylistView can scroll
                // back after the expanded playlist arrives.
                savePlaybackPosition();
                reloadPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat options need a playlist and change the mode without a toast; without a
                // playlist they fall through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            // Stops playback through the service's stop action; it counts as handled even without
            // a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            }
            break;

            case R.id.share: {
                String title = "";
                // The service's current track is used whenever it has one, whichever playlist it
                // belongs to. The no_track placeholder is never shared as a title, and url items
                // add their uri.
                if (audioService != null && audioService.hasTrack()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = describeItem(currentItem);
                }

                // Default to app name as share message
                if (title.length() == 0)
                    title = getString(R.string.listening_to, StationNames.getName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        // Items not handled here return the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playlist state on every pause.
        super.onPause();

        // Save current track and playlist position
        savePlaybackPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while it is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, status, description) shows its heading
                    // and divider only when its text is non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out. The
                            // saved offset is restored only when there is a description to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // Chooses how to fetch info for the stored item: stream status for live streams,
                // asset tags for bundled files, and http tags for anything else.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only query the stream again if it did not fail before
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            // The status goes to showTrackInfo (Radio92960DownloadListener); a page that is no
                            // status page is remembered in lastBadHtml.
                            StreamInfoTask.DownloadListener2 streamListener = new Radio92960DownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    // Listener shared by the asset and http tag readers (Radio92960TrackInfoListener): the
                    // file's tags (artist, album, year) fill the dialog. The description always
                    // comes from the playlist item, never from the tags.
                    pendingTrackItem = item;
                    TrackInfoListener tagListener = new Radio92960TrackInfoListener(this, item);

                    // Read the tags of an asset file
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String pathPrefix = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined with the item uri:
                            // folder "audio" with uri "a.mp3" gives "audio/a.mp3", and a null or
                            // empty folder leaves "a.mp3".
                            String assetPath = pathPrefix != null && !"".equals(pathPrefix) ? pathPrefix + "/" + path : path;
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // shows the item's own title, album, artist, year and description
                            // instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the tags of a remote file
                    HttpInfoTask httpTask = new HttpInfoTask(tagListener);
                    trackInfoTask = httpTask;
                    httpTask.execute(item.uri);
                    return;
                }

                // With nothing to fetch, the progress dialog closes with unable_to_get_track_info
                // (Radio92960ErrorRunnable).
                if (uiHandler != null) {
                    uiHandler.post(new Radio92960ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // These codes are the ones setRingtoneWithPermission passed to requestPermissions. An
            // empty result array means the request was cancelled, and pendingRingtoneType holds
            // the row position to use.
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Every result, granted or not and including codes handled by the superclass, clears the
        // pending request.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable, check if the stored playlist must be reloaded
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Radio92960_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                reloadPlaylistFromResources();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Playlist has been saved previously, reload it if out of date
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the two must use the same strings.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_COUNTED_BAD_HTML = "LastBad7Html";

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being retrieved
        if (pendingTrackItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);

        outState.putString(STATE_COUNTED_BAD_HTML, lastBadHtml);

        // Save scrolling position in the description field
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS, progressStartPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save title
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound once per start, and onStop releases it.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop removed it, so there is never a double
        // registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update UI in case track or position has changed
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio92960_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is pending, since bindService already registered
        // the connection. Both flags are then reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the update loop on the time view, and stops the blinker with the text left
        // visible.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Drops the cached views so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and clears the pending start.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // -1 means no background colour, so the controls keep their own; the icons and texts
        // always take the swatch colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(swatchColor);
    }

    /**
     * Does not call super, so nothing runs here when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService's local broadcasts and mirrors them on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't change UI if some other playlist is playing
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped looks up the seek bar if needed, resets time and buttons, and clears
                    // the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the now playing info
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing refreshes the title and time, which also starts the one-second
                    // update loop, and stops any blinking.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time text until another state
                    // stops it.
                    case Paused:
                        updatePlayButtons(false);

                        // Blink the time text while paused
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    default:
                        break;
                }

                // Notify the adapter to update the playing state icon
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                // The time comes from the SEEK_POSITION extra, defaulting to 0; the seek bar is
                // moved too when one was found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service has stopped, new text is blanked
                // unless the title already shows no_track: for example "Song" after a stop becomes
                // "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    // Clear the text if playback has just stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a null message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");

                // Show the error
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache records of this playlist's tracks with the files on disk and with the
     * service's playback, in the background. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            // Needs both the playlist and the cache service; otherwise nothing is checked and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowFileCaching = CachePolicy.isStorageAvailable();
                boolean allowFileDownloads = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the playing track, if this playlist is playing
                    AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackItemUrl = trackItem.uri;
                            boolean sameTrack = trackItem.isSameAs(item);

                            if (activity.audioCacheService.isTracked(trackItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackItemUrl);
                                // A record marked available whose file is gone, or whose storage
                                // may not be used, is marked unavailable.
                                if (cacheItem.available) {
                                    // Check that the cached file is still there
                                    boolean cacheEnabled = allowFileCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheEnabled) {
                                        activity.audioCacheService.setAvailable(trackItemUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheEnabled = allowFileCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheEnabled)
                                        activity.audioCacheService.setAvailable(trackItemUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackItemUrl, CacheItem.CacheState.NONE);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start download if fetching files in the background is enabled
                                if (allowFileDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                }
                                // Tracks that are no longer playing are stopped
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setStatus(trackItemUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped service leaves its record unchanged through
                            // continue.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(trackItemUrl, cacheState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String trackItemUrl = trackItem.uri;
                            if (activity.audioCacheService.isTracked(trackItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackItemUrl);
                                if (cacheItem.available) {
                                    boolean cacheEnabled = allowFileCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheEnabled)
                                        continue;
                                    activity.audioCacheService.setAvailable(trackItemUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean cacheEnabled = allowFileCaching && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheEnabled)
                                        activity.audioCacheService.setAvailable(trackItemUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackItemUrl, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean is boxed into the Object result, and onPostExecute unboxes it.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Update adapter if needed
            boolean cacheChanged = (Boolean) result;
            // The list redraws only when the task was not cancelled and a record changed.
            if (isCancelled() == false && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and adopts the playlists it produces.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service playlist only if it has none or already plays this playlist
                boolean audioServiceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The repeat and shuffle modes are read from the old playlist before the swap, so
                // the loaded list keeps the user's current modes.
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getDefaultPlaylistMode();

                // Set the current playlist from the playlist manager, and set the audio service playlist
                Playlist newPlaylist = Radio92960_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The order matters: the service's index and state are carried into the new
                    // list before the view is rebuilt, and the loaded copy is then saved for the
                    // next start.
                    setCurrentPlaylistFromManager(playlist);

                    refreshPlaylistView();

                    // Save copy to filesystem that will be used on startup
                    savePlaylist();

                    // Only a service that had no playlist, or had this one, gets the new object,
                    // so another list's playback is not taken over.
                    if (audioServiceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blink the time text if this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if (progressBlinker != null)
                            progressBlinker.start();
                }
            }
            else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources again.
                Radio92960.this.reloadPlaylistFromResources();
            }
            else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the service playlist only if it has none or already plays this playlist
                boolean audioServiceIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getDefaultPlaylistMode();

                // Set the current playlist from the playlist manager, and set the audio service playlist
                Playlist newPlaylist = Radio92960_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    setCurrentPlaylistFromManager(playlist);

                    refreshPlaylistView();

                    if (audioServiceIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshMenu();
            }
            else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app249763.Radio92960.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is read as a PlaylistStatus name. Only ERROR_EXPANDING acts,
                // by hiding the refresh progress that reloadPlaylistFromResources started.
                String statusCode = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both are received
     * without any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
}
