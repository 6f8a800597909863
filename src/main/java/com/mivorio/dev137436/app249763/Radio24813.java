/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with downloads and cache state kept by a bound AudioCacheService. The list comes either straight
 * from resource arrays in onCreate or from the Radio24813_PlaylistManager service. That service
 * hands its result back through the static get/setCurrentPlaylist slot and a local broadcast,
 * which PlaylistManagerReceiver adopts, reconciles with the service's playlist and pushes into the
 * adapter. onStart binds both services and registers three local receivers, and onStop undoes all
 * of it, so every service field may be null between those calls. Track info, ringtone setting and
 * sharing run as multi-step flows through dialogs, permission results and activity results. Their
 * in-between state lives in the trackInfo* fields and in the pendingRequestCode/pendingTrackIndex
 * pair.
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
 * Handles the play, pause and stop buttons through View.OnClickListener. It gets row taps and
 * context menus from PlaylistAdapter, which it creates with itself as the item-click and
 * context-menu listener.
 */
public class Radio24813
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper shared by all instances. It is used only by isParentReachable, with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Display rotation read in onCreate. It stays -1 when getDefaultDisplay returns null.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, only on a fresh start.
     * -1 means none. Whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service consumes it and resets it to -1, so the track is started at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * When connected, it stores the service, marks the binding, redraws the controls and resumes
     * the paused-time blink. It then reconciles the service's playlist with this activity's
     * playlist before any pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder exposes the service through a reference that can yield null. Every use
            // below checks audioService first.
            Radio24813.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            Radio24813.this.serviceBound = true;
            Radio24813.this.refreshPlaybackUi();
            if (Radio24813.this.audioService != null && Radio24813.this.isPlayingThisPlaylist() && Radio24813.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio24813.this.blinkHelper != null) {
                    Radio24813.this.blinkHelper.start();
                }
            }
            // If the service has no tracks, it is given this playlist. If it already holds an
            // equivalent playlist (isSameAs), this activity adopts the service's instance, so
            // index and state changes made here reach the object the service plays. A different,
            // non-empty service playlist is left untouched.
            if (Radio24813.this.playlist != null && Radio24813.this.audioService != null) {
                Playlist servicePlaylist = Radio24813.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio24813.this.audioService.setPlaylist(Radio24813.this.playlist);
                    Radio24813.this.audioService.playerType = 3;
                    Radio24813.this.audioService.setAutoPlay(false);
                } else if (Radio24813.this.playlist.isSameAs(servicePlaylist)) {
                    // From here on, playlist and the adapter point at the service's own Playlist
                    // object, not the one built or loaded earlier.
                    Radio24813.this.playlist = servicePlaylist;
                    Radio24813.this.audioService.playerType = 3;
                    Radio24813.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio24813.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit start track from the intent wins over autoPlayFirst. Both flags are
                // cleared so that refreshPlaylistView does not start playback a second time.
                if (Radio24813.this.autoPlayTrack >= 0) {
                    Radio24813.this.playTrack(Radio24813.this.autoPlayTrack);
                    Radio24813.this.autoPlayTrack = -1;
                    Radio24813.this.autoPlayFirst = false;
                    return;
                }
                if (Radio24813.this.autoPlayFirst) {
                    Radio24813.this.playTrack(0);
                    Radio24813.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is dropped. audioService still points at the old service until
            // onDestroy clears it.
            Radio24813.this.serviceBound = false;
        }
    };
    /**
     * On connect it stores the cache service, marks the binding and calls changeCache with
     * "audio_cache.dat", then loadAndMerge with "Radio24813_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio24813.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            Radio24813.this.cacheBound = true;
            Radio24813.this.cacheService.changeCache("audio_cache.dat");
            Radio24813.this.cacheService.loadAndMerge("Radio24813_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio24813.this.playlistCache = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between VISIBLE and INVISIBLE. It is started while
     * this playlist is paused. It is stopped on Stopped, Preparing and Playing broadcasts and in
     * onStop, and those paths set the view back to VISIBLE.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Radio24813.this.currentTimeView != null) {
                // blinkState starts false, so the first tick hides the time, the second shows it,
                // and so on. Nothing happens while the time view has not been looked up.
                if (Radio24813.this.blinkState) {
                    Radio24813.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio24813.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio24813.this.blinkState = !Radio24813.this.blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed-time text from the service position. It reposts itself
     * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Radio24813.this.audioService != null) {
                if (Radio24813.this.seekBar != null) {
                    String timeText;
                    // -1 from getPosition means no position is known, and the text falls back to
                    // "0:00". A known position, for example 65000, is formatted by TimeFormatter.
                    int position = Radio24813.this.audioService.getPosition();
                    if (position != -1) {
                        Radio24813.this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                        Radio24813.this.setCurrentTimeText(timeText);
                    } else {
                        Radio24813.this.seekBar.setProgress(position);
                        timeText = "0:00";
                        Radio24813.this.setCurrentTimeText(timeText);
                    }
                    if (Radio24813.this.audioService.isPlaying()) {
                        // The repost goes through the seek bar's message queue when a seek bar
                        // exists, and through the time view's queue otherwise.
                        Radio24813.this.seekBar.postDelayed(Radio24813.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Path taken when no seek bar has been looked up: only the elapsed-time text is
                // updated.
                String timeText = "0:00";
                int position = Radio24813.this.audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                    Radio24813.this.setCurrentTimeText(timeText);
                } else {
                    Radio24813.this.setCurrentTimeText(timeText);
                }
                if (Radio24813.this.audioService.isPlaying()) {
                    Radio24813.this.currentTimeView.postDelayed(Radio24813.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int listeningIcon = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyToolbarColor recomputes it from the theme or the
     * swatch. toolbarTint is derived from it there as well.
     */
    private int defaultTint = -536870913;
    private int toolbarTint = -536870913;
    /**
     * serviceBound becomes true only when the connection arrives. bindRequested is set as soon as
     * bindService is called. onStart checks both, so it does not bind twice while a connection is
     * pending, and onStop unbinds whenever either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean autoPlayFirst;
    /**
     * Gates for the context menu entries. onCreateItemContextMenu adds an entry only when its flag
     * is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkState = false;
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    private Playlist playlist;
    private CacheLoader playlistCache;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The last text given to setTrackTitle. It survives in instance state and is compared with the
     * no_track string to decide whether a stopped title should be blanked.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and cleared in onStop. Its activity field must be set before it runs.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of track info dialog 2, filled by showTrackInfo or the TrackInfoListener and read by
     * onPrepareDialog. Each field is saved in onSaveInstanceState and restored in onCreate, so a
     * rotated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending for that item. It is saved as
     * "GettingTrackInfo" so a recreated activity can start the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The AsyncTask that is fetching track info. The progress dialog's cancel listener and
     * onDestroy cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of a stream whose status page gave no usable result. isNewBadHtml returns false for it,
     * so dialog 3 shows plain item info for that URL without fetching again. It is volatile
     * because it is compared on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be shown. The OK button and cancel clear it, and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe tracks that Radio24813_PlaylistManager must expand.
     * It decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Stash for a set-as-sound request that waits on a dialog, the write-settings screen or the
     * permission result. -1 in both fields means nothing is pending. requestCode is 1, 2 or 3
     * (ringtone, notification, alarm), and pendingTrackIndex is the playlist position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Builds the share text for one item. Title "Song", artist "A", album "B", year "1999" gives
     * "Song (A, B, 1999)". With only album and year it gives "Song (B, 1999)". Shareable items add
     * a space and the URL. An item without a title uses the URL alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    String textWithAlbum = text + album;
                    if (hasYear) {
                        textWithAlbum = textWithAlbum + ", " + year;
                    }
                    text = textWithAlbum;
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (audioItem.isUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
            shareText = text;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            shareText = audioItem.uri;
        }
        // An empty result stays empty instead of being wrapped. Callers test its length and then
        // use the StationNames fallback text.
        return shareText.length() > 0 ? this.getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Stores the request and index first, because every path after a dialog or permission request
     * reads them back from the fields. If storage permission is already granted, it acts at once
     * and clears the stash. Otherwise it shows a rationale dialog or requests the permission
     * directly.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Request codes map to sound types that setAsSound and getSoundTypeName understand: 1
            // to 1, 2 to 2 and 3 to 4. For example, an alarm request (code 3) calls
            // setAsSound(index, 4). Any other code does nothing.
            switch (requestCode) {
                default: {
                    break;
                }
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                }
            }
            // No permission callback follows on this path, so the stash is cleared here.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
            return;
        }
        // When Android reports that the user declined before, the rationale dialog is shown first.
        // The actual request then happens only from its yes button.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // Only the positive button keeps the stash, because the permission result
                    // still needs it. Any other choice drops the pending request.
                    switch (which) {
                        default: {
                            Radio24813.this.pendingRequestCode = -1;
                            Radio24813.this.pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Uses the stashed code, which equals requestCode here, so
                            // onRequestPermissionsResult can map it back to a sound type.
                            ActivityCompat.requestPermissions(Radio24813.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio24813.this.pendingRequestCode);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: 
                    }
                    Radio24813.this.pendingRequestCode = -1;
                    Radio24813.this.pendingTrackIndex = -1;
                }
            }, new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Radio24813.this.pendingRequestCode = -1;
                    Radio24813.this.pendingTrackIndex = -1;
                }
            });
            return;
        }
        // The stash stays set, because onRequestPermissionsResult reads pendingTrackIndex when the
        // answer arrives.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    /**
     * Asks Radio24813_PlaylistManager to load the saved "Radio24813_playlist.json" with the given
     * maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate passes 0 while a track info dialog is being restored and 86400000 ms (24 hours)
     * otherwise, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.action.LOAD", null, this, Radio24813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24813_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The fetch is over: the pending work is cleared, as in showTrackInfo, so a cancel or a saved
     * state finds nothing running. Used by Radio24813TrackInfoListener and Radio24813ShowInfoRunnable.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.trackInfoItem = null;
    }

    /**
     * A new result opens scrolled to the top, as in showTrackInfo.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * An info dialog left from an earlier result is dropped, so showDialog(2) builds it afresh.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Clears the pending fetch immediately, then posts the dialog work to the UI thread. That work
     * replaces spinner dialog 3 with info dialog 2 built from the item and the stream status.
     * trackInfo2 may be TrackInfo2.empty() when no status is available.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.pendingTask = null;
        this.trackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public final void run() {
                    String lineSeparator;
                    String shoutcastText;
                    Radio24813.this.removeDialog(3);
                    // The empty instance is compared by identity. It gives only the item title,
                    // with no status section.
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title with a blank line
                        // between them. For item "Station" and song "Song", the result is
                        // "Station", an empty line, then "Song".
                        Radio24813.this.trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo2.getSongTitle() : audioItem.title;
                        // Status is online for any non-zero status code and offline for 0.
                        // Listener counts, peak, maximum and bitrate follow, each on its own line.
                        shoutcastText = Radio24813.this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = shoutcastText + lineSeparator + Radio24813.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners);
                        shoutcastText = shoutcastText + lineSeparator + Radio24813.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners);
                        shoutcastText = shoutcastText + lineSeparator + Radio24813.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners);
                        shoutcastText = shoutcastText + lineSeparator + Radio24813.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    } else {
                        Radio24813.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Radio24813.this.trackInfoShoutcast = shoutcastText;
                    // Stream results carry no artist, album or year, so those sections are hidden
                    // in onPrepareDialog.
                    Radio24813.this.trackInfoArtist = "";
                    Radio24813.this.trackInfoAlbum = "";
                    Radio24813.this.trackInfoYear = "";
                    Radio24813.this.trackInfoDescription = audioItem.description;
                    Radio24813.this.trackInfoScrollY = 0;
                    Radio24813.this.showingTrackInfo = true;
                    Radio24813.this.showDialog(2);
                    Radio24813.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves yes and no, and callers switch on the button id. Cancelling
     * through back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing this activity's playlist, and
     * play is shown otherwise. Both buttons are looked up on first use because the controls come
     * from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for any non-null URL that differs from lastBadHtml. A null URL gives false, so
     * onPrepareDialog shows plain info without a network fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path, then checks the file at the path the
     * service resolves. It is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFilePresent(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Stores the request, then asks the user to allow writing system settings. Yes opens the
     * system screen with request code 50, and onActivityResult resumes from the stash. No, any
     * other button or cancel clears it.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Radio24813.this.pendingRequestCode = -1;
                        Radio24813.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this package so the settings screen opens on this
                        // app's switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        Radio24813.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Radio24813.this.pendingRequestCode = -1;
                Radio24813.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio24813.this.pendingRequestCode = -1;
                Radio24813.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Replaces the service's playlist with newPlaylist while keeping the track the service is on.
     * When the service holds the old copy of this activity's list, its position is copied over,
     * and newPlaylist also takes the service's playback state. With no service or no new playlist,
     * nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist skips reconciliation and simply receives newPlaylist
            // below.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The position is reconciled only when the service's playlist does not already
                // match this activity's playlist.
                if (!servicePlaylist.matches(this.playlist)) {
                    // The service is playing an unrelated playlist, so it keeps that playlist and
                    // nothing is set.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when it still points at the item being played.
                    // Otherwise newPlaylist is searched for that item, first by item and then by
                    // URI. For example, if the playing item moved from position 3 to 5 in the new
                    // list, indexOf finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that the adapter and savePlaybackState see the service's real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the tint is derived from the theme's toolbar_theme attribute. If that attribute is
     * missing, defaultTint keeps its previous value. Any other value is used as is. The control
     * icons and the title and time texts are then tinted with defaultTint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                this.defaultTint = color;
            }
        } else {
            this.defaultTint = color;
        }
        // toolbarTint starts as defaultTint and becomes the theme accent only when the theme
        // attribute resolves.
        this.toolbarTint = this.defaultTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), this.defaultTint);
        }
        // Each view is looked up and checked for null because the controls layout may not have
        // been inflated.
        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultTint);
        }
        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.defaultTint);
        }
        ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Radio24813.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Checks each precondition in turn and shows a long Toast on the first failure. The checks are
     * mounted external storage, a playlist, a valid index, a track that is not a live stream, and
     * telephony for ringtones. SetRingtoneService then gets the item, the playlist folder and the
     * sound type. soundType must be 1, 2 or 4, because getSoundTypeName throws on other values.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state value.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                // Live streams have no fixed file, so they are refused for every sound type.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones (type 1) need telephony. Notification and alarm sounds go ahead
                // on devices without a phone radio.
                if (!this.hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use. If the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current in this playlist, then starts it in the service. The item comes
     * from the adapter, so nothing plays before an adapter exists. Nothing plays without a service
     * reference either.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, so it is assumed non-null here.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
        // positions in this list.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // now-playing text, because it sets the title only while this view is null.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent.
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still survives in
     * instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types to labels: 1 is ringtone, 2 is notification and 4 is alarm. Any other
     * value, including the request code 3, throws IllegalArgumentException. Callers must translate
     * request codes first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: 
        }
        return this.getString(R.string.alarm_sound);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist shell with the activity's modes into the manager's static slot. It then asks
     * the manager to EXPAND the track resource arrays into it and save the result as
     * "Radio24813_playlist.json". The finished list arrives through the PLAYLIST_EXPANDED
     * broadcast, and the refresh spinner runs until then.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio24813_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio24813/radio_playlist_249763_137436_24813";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // This overwrites the id set above, so the built playlist's id is the activity class name,
        // the same as in onCreate.
        playlistBuilder.id = this.getClass().getName();
        // The slot must be filled before startService, because the manager reads it when it
        // handles EXPAND.
        Radio24813_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24813_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24813_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24813_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24813_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24813_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now, or marks it for onCreateOptionsMenu if the menu does not exist
        // yet.
        this.updateProgressState();
    }

    /**
     * Shows the current playlist, creating the adapter on first use. It scrolls back to the row
     * saved by savePlaybackState and then handles any pending auto-play. It does nothing before
     * onCreate has set recyclerView.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created with this activity as click and context-menu listener and with
        // this activity's row layout. Later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio24813));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" defaults to 0, so the first run starts at the top.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service is preparing, or is paused while holding another
        // playlist. For example, a service paused on this same playlist is not restarted, but
        // autoPlayTrack is still reset to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) return;
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from this playlist, then from the service, and is SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object.
     * It persists the enum name under "PLAYLIST_MODE" and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the value is stored before the method returns.
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the service's repeat mode and this playlist's repeat mode, then persists the enum name
     * under "REPEAT_MODE". The message is shown only when it is non-empty, which lets menu paths
     * pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. When a playlist exists,
     * it also stores the playback state name and current index. Without a layout manager nothing
     * is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Without a playlist only the list position is stored.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist is equivalent (isSameAs) to this
     * activity's. Broadcasts and button handling use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as telephony present.
     */
    private boolean hasTelephony() {
        // "phone" is Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the menu item the
     * request is kept in progressWhenReady.
     */
    private void updateProgressState() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item, so a later onCreateOptionsMenu
     * does not show a spinner that is no longer needed.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Updates the title, elapsed time, progress loop and play/pause buttons from the service. It
     * does this only while the service plays this activity's playlist.
     */
    private void refreshPlaybackUi() {
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            return;
        }
        if (this.audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                // The title is written only while the cached view is null. playTrack and onStop
                // clear it to force a rewrite.
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
            this.setCurrentTimeText(timeText);
            boolean playing = this.audioService.isPlaying();
            // Any queued updater is removed before posting, so repeated refreshes keep a single
            // one-second loop.
            if (playing && this.currentTimeView != null) {
                this.currentTimeView.removeCallbacks(this.progressUpdater);
                this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.setCurrentTimeText("0:00");
        }
        boolean playing = this.audioService.isPlaying();
        this.updatePlayPauseButtons(playing);
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to SAVE to
     * "Radio24813_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.action.SAVE", null, this, Radio24813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24813_playlist.json");
        // Set before startService so the SAVE request finds this playlist in the slot.
        Radio24813_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds the long-press menu for one row. The group id selects the action and the item id
     * carries the row position, which onContextItemSelected decodes. Invalid positions produce an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6, track info, is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio24813_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsFor. If the
     * permission is now held, the stashed request resumes and may still ask for storage
     * permission. If not, the stash is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both stash values must be set. A cleared stash, for example after a recreation,
                // is ignored.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the play, pause and stop buttons, and also the prev, next, shuffle and repeat
     * controls by view id. Transport actions go to the service as intents. When the service is
     * missing, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play first gives the service this playlist and resumes from this playlist's current
            // index, or from 0 without a playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio24813.getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else {
            // When the service plays this list, prev and next are forwarded to it. Otherwise only
            // this playlist's cursor moves and the rows are redrawn, with no sound.
            if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a Toast for the new state.
            if (viewId == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a playlist it
            // starts from OFF, so the first tap sets ONE_TRACK.
            if (viewId == R.id.indicator_repeat) {
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action; see
     * onCreateItemContextMenu. Groups 11, 14 and 15 fall through to the analytics calls at the
     * end. The others return directly, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is the item id for entries not built by onCreateItemContextMenu. They are passed on
        // untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info only stores the item and shows progress dialog 3. onPrepareDialog then
            // starts the fetch for trackInfoItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 first need the write-settings permission, then storage permission
            // inside setAsSoundWithPermission. The request codes 1 to 3 travel through both steps.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsSoundWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(3, itemId);
                }
                return true;
            }
            // Shares describeTrack's text for the row, or the station-name text when that text is
            // empty, through ACTION_SEND as plain text.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String shareText = description.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.listeningIcon)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download-then-play, for downloadable items that are not live streams. It builds a
            // PLAY intent for this row and wraps it in a PendingIntent. The cache service fires
            // that PendingIntent once the download is done. A second PendingIntent lets the
            // playlist be reloaded from its file.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                // A fresh request code from IdGenerator keeps each PendingIntent distinct. Android
                // reuses a PendingIntent whose request code and intent match an existing one.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                // The prefix and the load intent are included so the PLAY intent carries what is
                // needed to load this playlist when it runs.
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24813_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                }
                Intent loadIntent = Radio24813_PlaylistManager.createLoadIntent(this, "Radio24813_playlist.json");
                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
                // AUTOPLAY carries the same PendingIntent.
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                }
                break;
            }
            // Download without playing, with the same item checks as group 11.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. Without it the item is ignored.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row, then fall through to the analytics calls after the switch.
            case 14: 
            case 15: {
                this.playTrack(itemId);
                break;
            }
            // Pause and stop (group 17) act only on the row that is current in the playlist the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            }
            // Restarts from the beginning. For the playing row it resets the service position and
            // the cache progress. For other rows it resets only the cache progress, and only when
            // the cache is bound. Rows are redrawn only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file for the row, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only by groups 11, 14 and 15, which break out of the switch instead of
        // returning.
        Radio24813.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and sets up the list. It restores saved dialog and
     * status state, then obtains the playlist. The playlist is built directly from resources when
     * no expansion is needed, and otherwise requested from Radio24813_PlaylistManager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio24813_activity_title);
        // The controls come from a ViewStub, so the button fields are filled only after inflate
        // succeeds. If the stub yields no view, it is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh instance. They are looked up here and this
        // activity is attached as their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is assumed non-null from here on by most methods.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // true while a track info dialog is showing or being fetched
        boolean trackInfoActive;
        // Restores what onSaveInstanceState wrote, using the same keys. A saved in-flight item
        // counts as an active dialog, so the reload below does not use the 24-hour maximum age.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        // The intent is read only on a fresh start, so a recreated activity does not auto-play its
        // track again.
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is idle, the playlist is loaded from its saved file when expansion is
        // needed, and built synchronously from the four resource arrays otherwise.
        if (!Radio24813_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24813_track_types, R.array.Radio24813_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 0 while a track info dialog is shown or being fetched, and 86400000 ms (24
                // hours) otherwise.
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The id set here is replaced by the class name before build, so loaded and built
                // playlists share one id.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio24813/radio_playlist_249763_137436_24813";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio24813_track_files, R.array.Radio24813_track_titles, R.array.Radio24813_track_descriptions, R.array.Radio24813_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already busy. On a fresh start the expandable flag is recomputed so
            // the refresh item appears, and the spinner is shown if the work in progress is an
            // expansion.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24813_track_types, R.array.Radio24813_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio24813_PlaylistManager.isExpanding(this)) {
                this.updateProgressState();
            }
        }
        // The volume keys control media volume here.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 requests the theme-derived tint until onToolbarSwatchReady supplies a color.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears the flag, so the dialog is not
                        // restored after recreation.
                        Radio24813.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio24813.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        // Cancelling cancels the running fetch and removes the dialog, so the next showDialog(3)
        // builds a fresh one. With no task pending, the cancel only dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Radio24813.this.pendingTask != null) {
                    Radio24813.this.pendingTask.cancel(true);
                    Radio24813.this.pendingTask = null;
                    Radio24813.this.trackInfoItem = null;
                    Radio24813.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Inflates the options menu, keeps the share action always visible with its icon, and keeps
     * the refresh item only when needRefresh is set. A spinner request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for updateProgressState and stopRefreshSpinner. Without a
        // refresh, both see null and only track the flag.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateProgressState();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and the menu together with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the item and the service reference. Binding was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options not handled here, and the two shuffle items, are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            // The share text is, in order, the service's now-playing text plus the stream URL,
            // then describeTrack for this playlist's current item, then the station-name text.
            case R.id.share: {
                Intent intent;
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.listeningIcon));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService == null) break;
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                break;
            }
            // Saves the list position first, then rebuilds the playlist from the resource arrays
            // through the manager.
            case R.id.refresh: {
                this.savePlaybackState();
                this.loadPlaylistFromResources();
                Radio24813.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
        }
        // Items left with handled false are passed to the superclass too. This includes both shuffle
        // items, even though their mode is already applied.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) return true;
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields. Dialog 3 starts the fetch for trackInfoItem
     * by stream status, asset file or HTTP, and each path finally replaces the spinner with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog is left as it is when showingTrackInfo is false or the view was not inflated.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text.
                String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View divider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description each show their heading, divider
            // and text only when non-empty, and are all hidden otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            divider = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            divider = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            divider = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after layout has measured the new text.
                        // Otherwise scrollTo would be clamped against the old height. It is posted
                        // only when there is a description.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio24813.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        } else {
            if (id != 3) return;
            final AudioItem audioItem = this.trackInfoItem;
            // No item means the fetch already finished or was cancelled, for example when the
            // dialog is re-shown after rotation. The removal is posted so it runs after the
            // showDialog call now in progress, with unable_to_get_track_info (Radio24813ErrorRunnable).
            if (audioItem == null) {
                if (this.uiHandler == null) return;
                this.uiHandler.post(new Radio24813ErrorRunnable(this));
                return;
            }
            // Live streams ask StreamInfoTask for status. A URL remembered in lastBadHtml is not
            // asked again, and the dialog shows the item's own info.
            if (audioItem.type.isLiveStream()) {
                if (!this.isNewBadHtml(audioItem.uri)) {
                    this.showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // The stream's status goes to showTrackInfo; a page that is no status page is
                // remembered in lastBadHtml.
                StreamInfoTask.DownloadListener2 streamListener = new Radio24813DownloadListener(this, audioItem);
                StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                this.pendingTask = streamInfoTask;
                streamInfoTask.execute(audioItem.uri);
                return;
            }
            // Non-stream items read embedded tags. The listener clears the pending state, removes
            // the spinner, fills the fields and shows dialog 2.
            this.trackInfoItem = audioItem;
            TrackInfoListener infoListener = new TrackInfoListener(){

                @Override
                public void onTrackInfo(TrackInfo metadata) {
                    Radio24813.this.pendingTask = null;
                    Radio24813.this.trackInfoItem = null;
                    Radio24813.this.removeDialog(3);
                    // The tag title wins when present. Otherwise the playlist title is used.
                    Radio24813.this.trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : audioItem.title;
                    // With metadata present these may be null. onPrepareDialog treats null the
                    // same as empty.
                    Radio24813.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                    Radio24813.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                    Radio24813.this.trackInfoYear = metadata != null ? metadata.year : "";
                    Radio24813.this.trackInfoShoutcast = "";
                    Radio24813.this.trackInfoDescription = audioItem.description;
                    Radio24813.this.trackInfoScrollY = 0;
                    Radio24813.this.showingTrackInfo = true;
                    Radio24813.this.showDialog(2);
                }
            };
            if (audioItem.isAsset()) {
                String assetPath;
                AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                this.pendingTask = assetInfoTask;
                try {
                    String assetName = audioItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // Asset path example: folder "radio" and uri "a.mp3" give "radio/a.mp3". A
                    // null or "" folder gives "a.mp3".
                    assetPath = !(folder == null || "".equals(folder)) ? folder + "/" + assetName : assetName;
                    assetInfoTask.execute(this.getAssets().openFd(assetPath));
                    return;
                }
                catch (IOException e) {
                    // If the asset can't be opened, the pending state is cleared and the spinner
                    // swapped for the item's own title and description (Radio24813ShowInfoRunnable), so the
                    // user isn't left with a dialog that never ends.
                    e.printStackTrace();
                    this.pendingTask = null;
                    this.trackInfoItem = null;
                    if (this.uiHandler == null) return;
                    this.uiHandler.post(new Radio24813ShowInfoRunnable(this, audioItem));
                    return;
                }
            } else {
                // Remote files are read from their URI in the background.
                HttpInfoTask httpInfoTask = new HttpInfoTask(infoListener);
                this.pendingTask = httpInfoTask;
                httpInfoTask.execute(audioItem.uri);
            }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission answers for codes 1, 2 and 3 set sound types 1, 2 and 4 for the stashed
     * track when the first result is granted. Other codes go to the superclass. Every path ends by
     * clearing the stash.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        block8 : {
            block9 : {
                block7 : {
                    block6 : {
                        block5 : {
                            // An empty grantResults, which Android gives when the request is
                            // interrupted, counts as denied.
                            if (requestCode == 1) break block5;
                            if (requestCode != 2) {
                                if (requestCode == 3) break block6;
                                break block7;
                            }
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                this.setAsSound(this.pendingTrackIndex, 2);
                            }
                            break block8;
                        }
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            this.setAsSound(this.pendingTrackIndex, 1);
                        }
                        break block8;
                    }
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break block9;
                    this.setAsSound(this.pendingTrackIndex, 4);
                    break block8;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When returning from the stopped state with an expandable list, it reloads according to the
     * manager's status: EXPANDED re-expands from resources, and SAVED loads the file with a
     * 24-hour maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio24813_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change in progress. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The in-flight item is written only when set. The
     * scroll offset is read live from the dialog only while it is showing, and otherwise the last
     * stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The key name must match the read in onCreate exactly.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services, registers the three local receivers and redraws the controls. Each step
     * checks its field first, so a repeated onStart without onStop does not bind or register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The START intent with PLAYER_TYPE 3 is only the binding intent. bindRequested is set
        // first so that onStop can unbind even if the connection never arrives.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the binding is under way, and onStop unbinds only in that
        // case.
        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The playback broadcasts feed AudioServiceReceiver, ringtone results feed
        // SetRingtoneReceiver, and playlist manager results feed PlaylistManagerReceiver. All go
        // through the local broadcast manager.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Draws the controls right away in case the service is already connected.
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is running, cancels the cache
     * sync, unbinds both services, unregisters the receivers and stops the progress, spinner and
     * blink timers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio24813_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The bound and requested flags are cleared together so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so the next refreshPlaybackUi writes the current title again. The seek bar is
        // dropped for the same reason and found again when needed.
        this.trackTitleView = null;
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        this.seekBar = null;
        this.stopRefreshSpinner();
        // The time view is left visible, since the blink may have stopped while it was hidden.
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. titleColor goes to
     * applyToolbarColor, where -1 means the tint is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives playlist manager results. Loaded and expanded lists replace this playlist, keep its
     * repeat and shuffle modes, are reconciled with the service and are shown. A list that could
     * not be loaded leads to a rebuild from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            boolean updateService;
            Playlist playlist;
            Playlist.ShuffleMode shuffleMode;
            String statusName;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service is updated only when it
                // had no playlist or held the old one, so a playlist from elsewhere keeps playing.
                updateService = Radio24813.this.audioService != null && (Radio24813.this.audioService.getPlaylist() == null || Radio24813.this.audioService.getPlaylist().isSameAs(Radio24813.this.playlist));
                // The modes are read from the old playlist before it is replaced, because
                // getShuffleMode reads this.playlist.
                repeatMode = Radio24813.this.playlist != null ? Radio24813.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio24813.this.getShuffleMode();
                playlist = Radio24813_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio24813.this.playlist = playlist;
                    Radio24813.this.playlist.repeatMode = repeatMode;
                    Radio24813.this.playlist.shuffleMode = shuffleMode;
                    // Reconciles the position and hands the list to the service.
                    // syncServicePlaylist leaves the service alone when it plays something
                    // unrelated.
                    Radio24813.this.syncServicePlaylist(Radio24813.this.playlist);
                    Radio24813.this.refreshPlaylistView();
                    Radio24813.this.savePlaylist();
                    if (updateService) {
                        Radio24813.this.audioService.setPlaylist(Radio24813.this.playlist);
                        Radio24813.this.audioService.playerType = 3;
                    }
                    Radio24813.this.refreshPlaybackUi();
                    // A list loaded while this playlist is paused starts the paused-time blink
                    // again.
                    if (Radio24813.this.audioService != null && Radio24813.this.isPlayingThisPlaylist() && Radio24813.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio24813.this.blinkHelper != null) {
                            Radio24813.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt by expanding the resource
                // arrays.
                Radio24813.this.loadPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = Radio24813.this.audioService != null && (Radio24813.this.audioService.getPlaylist() == null || Radio24813.this.audioService.getPlaylist().isSameAs(Radio24813.this.playlist));
                repeatMode = Radio24813.this.playlist != null ? Radio24813.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = Radio24813.this.getShuffleMode();
                playlist = Radio24813_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio24813.this.playlist = playlist;
                    Radio24813.this.playlist.repeatMode = repeatMode;
                    Radio24813.this.playlist.shuffleMode = shuffleMode;
                    Radio24813.this.syncServicePlaylist(Radio24813.this.playlist);
                    Radio24813.this.refreshPlaylistView();
                    if (updateService) {
                        Radio24813.this.audioService.setPlaylist(Radio24813.this.playlist);
                        Radio24813.this.audioService.playerType = 3;
                    }
                }
                // The spinner started by loadPlaylistFromResources stops here, even when no
                // playlist came back.
                Radio24813.this.stopRefreshSpinner();
            } else if (!"com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app249763.Radio24813.PlaylistManager.broadcast.ERROR".equals(action) && (statusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS")) != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
                // Only ERROR_EXPANDING has an effect.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                switch (playlistStatus) {
                    default: {
                        return;
                    }
                    case ERROR_EXPANDING: {
                        Radio24813.this.stopRefreshSpinner();
                        return;
                    }
                    case ERROR_LOADING: 
                    case ERROR_SAVING: 
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the service to the controls. It acts only while the service
     * plays this activity's playlist, so broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String text;
            String action = intent.getAction();
            if (!Radio24813.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Each state sets the title, time, seek bar, buttons and blink. The rows are then
                // redrawn so their per-row state matches.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        if (Radio24813.this.seekBar == null) {
                            Radio24813.this.seekBar = (SeekBar)Radio24813.this.findViewById(R.id.seekbar);
                        }
                        if (Radio24813.this.seekBar != null) {
                            Radio24813.this.seekBar.setProgress(0);
                        }
                        text = "0:00";
                        Radio24813.this.setCurrentTimeText(text);
                        Radio24813.this.updatePlayPauseButtons(false);
                        if (Radio24813.this.blinkHelper != null && Radio24813.this.currentTimeView != null) {
                            Radio24813.this.blinkHelper.stop();
                            Radio24813.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks a real title. If statusText is null or equals
                        // no_track, the title is left as it is. For example, "Song" becomes ""
                        // while the no_track text stays.
                        if (!(Radio24813.this.statusText != null && !Radio24813.this.statusText.equals(Radio24813.this.getString(R.string.no_track)))) break;
                        text = "";
                        Radio24813.this.setTrackTitle(text);
                        break;
                    }
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // any position arrives.
                    case Preparing: {
                        if (Radio24813.this.audioService != null) {
                            Radio24813.this.setTrackTitle(Radio24813.this.audioService.getNowPlayingText());
                        }
                        Radio24813.this.updatePlayPauseButtons(true);
                        if (Radio24813.this.blinkHelper != null && Radio24813.this.currentTimeView != null) {
                            Radio24813.this.blinkHelper.stop();
                            Radio24813.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio24813.this.seekBar != null) {
                            Radio24813.this.seekBar.setProgress(0);
                        }
                        text = "0:00";
                        Radio24813.this.setCurrentTimeText(text);
                        break;
                    }
                    // refreshPlaybackUi restarts the one-second progress loop.
                    case Playing: {
                        Radio24813.this.refreshPlaybackUi();
                        Radio24813.this.updatePlayPauseButtons(true);
                        if (Radio24813.this.blinkHelper == null || Radio24813.this.currentTimeView == null) break;
                        Radio24813.this.blinkHelper.stop();
                        Radio24813.this.currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    // Paused starts the blink. Playing, Preparing and Stopped stop it.
                    case Paused: {
                        Radio24813.this.updatePlayPauseButtons(false);
                        if (Radio24813.this.blinkHelper == null) break;
                        Radio24813.this.blinkHelper.start();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio24813.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION counts as 0, so the time becomes "0:00".
            if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio24813.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    Radio24813.this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    Radio24813.this.setCurrentTimeText(text);
                } else {
                    position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    text = TimeFormatter.format(position);
                    Radio24813.this.setCurrentTimeText(text);
                }
                return;
            }
            // Empty text shows no_track. While the player is stopped with a real title shown, new
            // text is replaced with "", matching the Stopped branch.
            if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio24813.this.audioService != null && Radio24813.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio24813.this.statusText != null && !Radio24813.this.statusText.equals(Radio24813.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio24813.this.getString(R.string.no_track);
                }
                Radio24813.this.setTrackTitle(text);
                return;
            }
            // Track changes need no action here, and state changes cover the controls.
            if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) return;
            // A service error message replaces the title when one is given.
            text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
            if (text == null) return;
            Radio24813.this.setTrackTitle(text);
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache records for every row of this playlist with the files on disk and with
     * the service's playback. It runs on a background thread and reports on the UI thread whether
     * the rows need redrawing.
     */
    final class CacheSyncTask
    extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, because each step reads the playlist and both services
         * through it.
         */
        Radio24813 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and false is
            // returned.
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, isCurrent is compared against
                    // AudioItem.empty(), and the playback branch at the end also requires
                    // samePlaylist.
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel stops the loop
                    // at the next row.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        // A tracked row marked available is marked unavailable when storage is
                        // missing or its file is gone. A DOWNLOADED row not marked available
                        // becomes available again if its file exists, or goes back to NONE.
                        if (this.activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                            if (cacheItem.available) {
                                if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.path))) {
                                    this.activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.path)) {
                                    this.activity.cacheService.setAvailable(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // A QUEUED row starts downloading when downloads are allowed. A
                            // PLAYING or STREAMING row that is not the service's current item is
                            // set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row the service is on takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the row
                        // is skipped.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the availability checks run. Each row that is
                    // reconciled marks the result as changed.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (!this.activity.cacheService.isTracked(url)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if (cacheItem.available) {
                            if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.path)) continue;
                            this.activity.cacheService.setAvailable(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.path)) {
                                this.activity.cacheService.setAvailable(url, true);
                            } else {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // The flag is boxed as Object to match the task's generic result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when not cancelled, something changed
         * and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
