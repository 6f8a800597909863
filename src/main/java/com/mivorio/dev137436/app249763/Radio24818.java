/*
 * Shows one station's playlist in a RecyclerView under play, pause and stop controls, and drives
 * playback through a bound AudioService and per-track download and availability state through a
 * bound AudioCacheService. The list is built straight from resource arrays, or, when those arrays
 * need expanding, it is loaded or expanded by Radio24818_PlaylistManager, which answers by local
 * broadcast to PlaylistManagerReceiver; each new list is then synced into the audio service. Both
 * services and three local receivers are attached in onStart and detached in onStop, so the
 * service fields and cached views are only live between those two calls. Service broadcasts update
 * the title, elapsed time, seek bar and play/pause buttons, and the time view blinks while this
 * list is paused. Per-track context menus open a track-info lookup (progress dialog 3 then info
 * dialog 2), share text, start cache actions, or set a ringtone after a write-settings step and
 * then a storage-permission step.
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

public class Radio24818 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance of the class; here only isParentReachable uses it, to
     * ask whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private Playlist playlist;
    /**
     * Passed to StationNames.getName to build the fallback share text when neither the service nor
     * the chosen track yields any text.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Holds the pending sound choice across the permission round trips: the request code is 1, 2
     * or 3 for ringtone, notification or alarm, and pendingRingtoneType holds the chosen track
     * index, not a RingtoneManager type, because requestWriteSettingsPermission and
     * requestRingtonePermission store the track index there. Both are -1 when nothing is pending,
     * and every no, cancel or finished path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is true and null otherwise;
     * startRefreshAnimation and stopRefreshAnimation check it before they touch the action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of the same
     * toast instead of making another one.
     */
    private Toast toast = null;
    /**
     * Icon and text color for the control bar; applyToolbarTheme replaces this starting value from
     * onCreate or when the toolbar swatch arrives.
     */
    private int controlColor = -536870913;
    private int controlColorAlt = -536870913;
    /**
     * True when an expansion animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is there. It is saved and restored with the
     * instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; on a fresh start it follows
     * playlistExpandable, and after recreation it comes from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * audioBinding marks a bindService call still in flight, so onStart does not bind a second
     * time; onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The three receivers are registered with the local broadcast manager in onStart and
     * unregistered and set to null in onStop; a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference, and a cancelled task
     * never redraws the list.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time blinks; it
     * is started while this list is paused, and every place that stops it sets the view back to
     * VISIBLE so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after the view is set, so the next tick shows the opposite state.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs can be changed.
     */
    private final Handler handler = new Handler();
    /**
     * The track-info dialog (id 2) is filled from these fields instead of directly from a lookup
     * result, so onPrepareDialog can refill it and onSaveInstanceState can carry it across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before dialog 3 is shown and cleared when the
     * lookup ends or is cancelled. It is saved so a recreated activity still knows a lookup was
     * running.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Running lookup task; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URL of a stream whose info page gave no status; isNewHtml returns false for it, so the next
     * lookup skips the download. It is saved under the key LastBad7Html, and volatile makes a
     * write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding by the playlist manager; the list then
     * arrives asynchronously, is saved on stop and is checked again on restart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 for none. Whichever
     * of audioConnection and refreshPlaylistView first has both a list and a service consumes it;
     * autoPlayPending asks for track 0 in the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean activityPaused;

    /**
     * Builds the share text for one item: the title, followed by artist, album and year in
     * brackets when any of them is set, then the uri for URL items. With no title the bare uri is
     * used. For example title Song, no artist, album Best and year 1999 gives Song (Best, 1999),
     * which is then wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of artist, album or year is
                // present, and separator puts ", " only between parts that are present, so no
                // leading or trailing comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    String separator = "";
                    if (hasArtist) {
                        extra += artist;
                        separator = ", ";
                        if (hasAlbum) {
                            extra += separator + album;
                            separator = ", ";
                        }
                        if (hasYear) {
                            extra += separator + year;
                        }
                    } else {
                        if (hasAlbum) {
                            extra += album;
                            separator = ", ";
                        }
                        if (hasYear) {
                            extra += separator + year;
                        }
                    }
                    extra += ")";
                    title = extra;
                }
                // title cannot be empty here, because it was checked above and only grows, so URL
                // items always get a space before the uri.
                text = item.isUrl() ? title + (title.length() > 0 ? " " : "") + item.uri : title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = url;
                }
            }
        }
        // A null item or one with neither title nor URL gives empty text, so callers can fall
        // back to another text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the pending choice, then either sets the sound at once when storage write permission
     * is already granted, or asks for it. When the system says a rationale is due, a yes/no dialog
     * comes first; yes requests the permission with the pending code, while no or cancel clear the
     * pending pair. A grant comes back through onRequestPermissionsResult with the same code 1, 2
     * or 3. The ringtoneType parameter carries the track index.
     */
    private void requestRingtonePermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int status = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission!
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A prior request was likely denied!
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio24818.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // It's either the first time they've been asked, or they checked Don't Ask again
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        } else {
            // The request code picks the RingtoneManager type and ringtoneType carries the track
            // index, so request 2 for track 5 calls setRingtoneFromTrack(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing the pair here means onActivityResult, which can call this method again,
            // cannot replay the same choice later.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age in milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the second one starts expandPlaylist.
     */
    private void requestPlaylistLoad(long age) {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.LOAD", null, Radio24818.this, Radio24818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24818_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * On connect it takes the cache service from the binder, marks it bound, switches it to
     * audio_cache.dat and merges this screen's own Radio24818_cache.dat into it; on disconnect
     * only the flag and pendingLoadTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24818_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    private CacheLoader pendingLoadTask;

    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Takes the result of a lookup: it clears the running task and item at once, then on the UI
     * thread closes progress dialog 3, fills the track-info fields and opens dialog 2. With no
     * info, or the shared TrackInfo2.empty() instance compared by reference, only the item title
     * is used; otherwise the stream's song title follows after a blank line, and its status,
     * listener counts and bitrate go into trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio24818.this.removeDialog(3);
                    String description = "";
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String title = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        // Any nonzero status counts as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = status + lineSep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = title;
                    }
                    if (description.length() > 0) {
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, so the running task and the item are dropped, as showTrackInfo does; a
     * saved state then does not restart it. Used by Radio24818TrackInfoListener and Radio24818ShowInfoRunnable.
     */
    void cancelDialog() {
        currentTask = null;
        trackInfoItem = null;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides, and the dialog opens scrolled to the top.
     */
    void setTrackInfoFields() {
        if (trackInfoArtist == null) {
            trackInfoArtist = "";
        }
        if (trackInfoAlbum == null) {
            trackInfoAlbum = "";
        }
        if (trackInfoYear == null) {
            trackInfoYear = "";
        }
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track-info dialog, so the showDialog that follows builds it anew.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument; cancelListener
     * covers back or an outside touch, so callers clear their pending state in both paths.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Shows at most one of play and pause: pause only when the service is playing and its list is
     * this screen's list, play otherwise. The buttons are looked up lazily because the controls
     * are inflated from a stub in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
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
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml, so a stream whose page gave no status
     * is not downloaded again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Needs a connected cache service and a non-empty name, because the full path comes from the
     * service; without the service every file counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * On connect it refreshes the controls, starts the blinker if this list is paused, then
     * reconciles lists: an empty or missing service list receives ours, and an equal one replaces
     * ours, so both sides share one object from then on. Finally a pending auto-play is honored,
     * autoPlayTrack first and then track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // If the service is playing, it will let us know what playlist is
                    // currently being played.  If it doesn't have a playlist but we think
                    // we have one, we'll let the service know about our playlist, so that it
                    // has the current list.
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Radio24818.this.playlist);
                        // Each place in this class that hands the service a list also sets
                        // playerType to 3 right after it.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (Radio24818.this.playlist.isSameAs(playlist)) {
                            // The service's own object replaces ours, and the adapter gets it too,
                            // so the list on screen and the service work on the same Playlist
                            // instance.
                            Radio24818.this.playlist = playlist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // We already have the playlist in the service, so just get the adapter and set its playlist
                            // to the one that the service is already playing.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // The auto-play request is consumed here only when a list already exists;
                    // otherwise refreshPlaylistView consumes it once the list arrives.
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
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Shows the service position on the seek bar and time text, with 0:00 when the position is -1,
     * and reposts itself every 1000 ms for as long as the service reports playing. When playback
     * stops the chain ends, and refreshPlaybackUi starts it again. It reposts on the seek bar when
     * one is cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily, because onStop does not keep it and the controls come from a stub;
     * a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title survives recreation through
     * onSaveInstanceState and feeds the no_track checks in AudioServiceReceiver.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Start playing the track specified.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi, which only writes the title while
            // this field is null, write the new track's title.
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                // Binding with the play intent lets audioConnection finish the refresh once the
                // service is connected.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Refresh only when already bound; otherwise the connection callback does it
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * With textColor -1 the control color is the icon color for the toolbar theme's primary color,
     * when that attribute resolves; any other value is used as it is. controlColorAlt gets an
     * accent color, but only controlColor is applied to play, pause, stop, the title and the time.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme = 0;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            controlColor = textColor;
        }
        controlColorAlt = controlColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), controlColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlColor);
        }
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for the ringtone type a device with telephony. Each failure shows a long toast
     * and stops. Otherwise SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for an unknown type; from this class only the
                        // three RingtoneManager types reach it.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio24818.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null or empty text shows nothing, so callers may pass null to skip the toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio24818_activity_title);
        return title;
    }

    /**
     * Lowercases the type name and appends _event, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Handles the control bar. Play sends the service this list and a play intent for the list's
     * current index, or 0 without a list; pause and stop send their actions. Prev and next go to
     * the service only when it plays this list, otherwise they just move the local index and
     * redraw. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF. With no service connected, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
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
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist is true only with a connected service, so audioService
                    // is not null in this branch.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or repeat mode counts as OFF, so the first tap then always
                // chooses ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }


    private String statusText;


    /**
     * Takes the mode from the local list first, then from the service, and falls back to
     * SEQUENTIAL only when neither exists.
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
     * Writes the mode both to our list and to the service's list, which may be different objects,
     * and stores its name under PLAYLIST_MODE in the player preferences with a synchronous commit.
     * The toast text may be null, as the options-menu path passes.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Like setPlaylistMode, but the service is told through setRepeatMode rather than through its
     * list, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences file used for the scroll
     * index, so other screens that open the same name read the same modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter on the first call or gives the existing one the current list, then
     * scrolls to the row saved by savePlaylistState, 0 by default. A pending auto-play is consumed
     * once both a list and a service exist, but it starts playback only when the service is
     * stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24818);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter list = (PlaylistAdapter) adapter;
            if (list != null) {
                list.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playTrack = false;
                Playlist serviceList = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(serviceList);
                // For example, with the service paused on this same list nothing is played, yet
                // the request is still cleared below, so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playTrack = false;
                Playlist serviceList = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The list reaches the manager through Radio24818_PlaylistManager.setCurrentPlaylist, not as
     * an extra; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.SAVE", null, this, Radio24818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24818_playlist.json");
        Radio24818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that lines up cache records with the files on disk and with the player. For
     * each tracked item, an available record whose file is gone becomes unavailable, and a
     * DOWNLOADED but unavailable record becomes available again if its file exists or is reset to
     * NONE. With the audio service connected it also starts downloads of QUEUED items when
     * allowed, stops stale playing marks and marks the current item. owner must be assigned before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio24818 owner;

        @Override
        protected Object doInBackground(Object[] arg0) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // When storage is not available checkFiles is false, and each available record is
                // then marked unavailable, because its file cannot be checked.
                boolean checkFiles = CachePolicy.isStorageAvailable();
                boolean shouldDownload = CachePolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean onCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this list is not the service's list, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = onCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (!(checkFiles && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Live streams and items that are not downloadable are never
                                // queued for download here, even when downloads are allowed.
                                if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !sameItem)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the service's current item gets a live state; when the service
                            // is neither playing nor paused, continue leaves that record
                            // unchanged.
                            if (onCurrentPlaylist && sameItem) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-availability part runs, and items
                    // whose record needs no change are skipped with continue.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (checkFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setAvailable(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh expansion from the four resource arrays: a playlist with this screen's id,
     * modes and owner is placed in the manager's static slot, and the intent asks it to save after
     * expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24818_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24818/radio_playlist_249763_137436_24818";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // PlaylistManagerReceiver puts the previous repeat and shuffle modes back on the result,
        // so OFF here does not reset the user's choice.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio24818_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24818_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24818_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24818_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24818_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24818_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the per-track menu: each entry's group id names the action and its item id carries
     * the track index, which onContextItemSelected reads back. Track info is added only for an
     * existing item, ringtone also needs telephony, and notification, alarm and share follow their
     * flags. With the default flags only track info and share appear, and an invalid index gives
     * an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Show the Manage Settings intent if necessary, then the
                    // file permission request dialog if necessary, then the save
                    if (canWriteSettings()) {
                        // For track 4 as ringtone, requestRingtonePermission(1, 4) stores 1 and 4
                        // and, once storage permission is granted, calls setRingtoneFromTrack(4,
                        // TYPE_RINGTONE).
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String nowPlayingText = buildNowPlayingText(playlistItem);
                            if (nowPlayingText.length() == 0) {
                                // An item with neither title nor URL still gets share text: the
                                // station name in the listening_to string.
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        trackInfoItem = playlistItem;
                        // showDialog(3) leads to onPrepareDialog(3), which starts the lookup for
                        // trackInfoItem, so the item must be set before the dialog is shown.
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PendingIntent for the play action with this index and list id,
            // carrying a second PendingIntent that reloads the saved JSON list, goes to the cache
            // service to fire after the download. Without a bound cache service the same is sent
            // as a DOWNLOAD intent with AUTOPLAY true. Live streams and non-downloadable items are
            // ignored.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        int uniqueId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playlistItem.title;
                        Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24818_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio24818_PlaylistManager.createLoadIntent(this, "Radio24818_playlist.json");
                        // Each PendingIntent gets its own IdGenerator id, because PendingIntents
                        // whose intents differ only in extras and share a request code are treated
                        // as the same one.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // Without a PendingIntent the download is not started, and the
                            // analytics calls below are skipped.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download without playback; a bound cache service is called directly, otherwise
            // a DOWNLOAD intent with AUTOPLAY false is sent.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(playlistItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback as there is
                // for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the chosen row is the service's current item on this
                // list; other rows do nothing.
                if (playlist != null && audioService != null) {
                    boolean onCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean menuForCurrentItem = onCurrentList && playlist.isCurrentIndex(trackIndex);
                    if (menuForCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                // Like pause above, stop acts only on the service's current item on this list.
                if (playlist != null && audioService != null) {
                    boolean onCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    boolean menuForCurrentItem = onCurrentList && playlist.isCurrentIndex(trackIndex);
                    if (menuForCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Resets the saved progress of the track to 0. For the service's current item the
                // player position is reset too; without a cache service, only that current item is
                // affected and other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    boolean onCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (onCurrentList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through a DELETE intent when the cache service is not
                // bound.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedConfiguration) {
        super.onCreate(savedConfiguration);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24818_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout instead of taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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
        boolean restoringTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);	// RecyclerView performance optimization
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedConfiguration != null) {
            restoringTrackInfo = savedConfiguration.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedConfiguration.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedConfiguration.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a lookup was running, which also sets the load age below
            // to 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedConfiguration.getString("TrackInfoTitle");
            trackInfoAlbum = savedConfiguration.getString("TrackInfoAlbum");
            trackInfoArtist = savedConfiguration.getString("TrackInfoArtist");
            trackInfoYear = savedConfiguration.getString("TrackInfoYear");
            trackInfoShoutcast = savedConfiguration.getString("TrackInfoShoutcast");
            trackInfoDescription = savedConfiguration.getString("TrackInfoDescription");
            trackInfoScrollY = savedConfiguration.getInt("TrackInfoScrollY", 0);
            statusText = savedConfiguration.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedConfiguration.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedConfiguration.getBoolean("NeedRefreshAction");
            playlistExpandable = savedConfiguration.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedConfiguration == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If we know the PlaylistManager is loading or expanding a playlist, we'll wait for the results
        // before trying to set up our UI; otherwise, we'll make the UI known.
        if (!Radio24818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24818_track_types, R.array.Radio24818_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While a track-info dialog is shown or being restored the age is 0; otherwise it
                // is 86400000 ms, one day.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list needs no manager, so it is built here from the four
                // resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24818/radio_playlist_249763_137436_24818";
                builder = builder.fromResources(this, R.array.Radio24818_track_files, R.array.Radio24818_track_titles, R.array.Radio24818_track_descriptions, R.array.Radio24818_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedConfiguration == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio24818_track_types, R.array.Radio24818_track_files);
                // After recreation these flags keep their restored values instead of being
                // computed again.
                refreshNeeded = playlistExpandable;
            }
            if (Radio24818_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();	// We're expanding
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the control color from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch (which) {
            case 2:
                // trackInfoView stays referenced after creation, because onPrepareDialog fills it
                // and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                Radio24818.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio24818.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio24818.this.currentTask != null) {
                            Radio24818.this.currentTask.cancel(true);
                            Radio24818.this.currentTask = null;
                            Radio24818.this.trackInfoItem = null;
                            Radio24818.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(which);
                break;
        }
        return dialog;
    }

    /**
     * True when the device reports a phone type other than NONE; a null TelephonyManager also
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            // You need this to force the share menu item to appear on the action bar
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same layout that onCreate filled.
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
        final Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no_track text is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        // A list with no current track (-1) leaves the text empty, so the station
                        // name is used below.
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(playlistItem);
                        }
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            return result;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        TextView tv;
        if (which == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }
                    final View artistDivider, artistLine;
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    artistDivider = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumDivider, albumLine;
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    albumDivider = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearDivider, yearLine;
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    yearDivider = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutDivider, shoutLine;
                    final TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    shoutDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutDivider != null) {
                            shoutDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutDivider != null) {
                            shoutDivider.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null) {
                            shoutText.setVisibility(View.GONE);
                        }
                    }
                    final View descDivider, descLine;
                    final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    descDivider = trackInfoView.findViewById(R.id.description_heading);
                    descLine = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; trackInfoScrollY is 0 for a new lookup and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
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
        } else if (which == 3) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The stream's status goes to showTrackInfo; a page that is no status
                        // page is remembered in lastBadHtml, so it is not queried again.
                        StreamInfoTask.DownloadListener2 streamListener = new Radio24818DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    // A stream already in lastBadHtml gets the dialog at once, with just its
                    // title.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                // The file's tags (artist, album, year) fill the dialog.
                TrackInfoListener infoListener = new Radio24818TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    currentTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        // The asset path is prefixed by the list folder when one is set: folder
                        // music and uri a.mp3 give music/a.mp3.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws IOException for a missing or compressed asset; the catch
                        // then shows the dialog with the title alone.
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            // Posted to the handler, so removeDialog and showTrackInfo run after
                            // this prepare call has returned.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HttpInfoTask httpInfoTask = new HttpInfoTask(infoListener);
                currentTask = httpInfoTask;
                httpInfoTask.execute(item.uri);
            } else if (handler != null) {
                // Nothing is left to fetch: the dialog closes with unable_to_get_track_info.
                handler.post(new Radio24818ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24818_PlaylistManager.readStatus(this);
            // If the playlist has been expanded, we may need to update it.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist was saved, so load it.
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
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        Object data = super.onRetainCustomNonConfigurationInstance();
        return data;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio24818.this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service when it is not running, so the binding does not
            // depend on an earlier startService.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The audio cache is bound too; cacheConnection switches it to the shared cache file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio24818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // With the title view dropped, refreshPlaybackUi writes the title again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row in the per-activity preferences, using 0 when none is
     * fully visible, which findFirstCompletelyVisibleItemPosition reports as -1, plus the list's
     * playback state name and current index. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemIndex == -1) {
                visibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", visibleItemIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Whether the service holds a list isSameAs ours; false whenever the service or the list is
     * missing. Most service-driven updates on this screen are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, WRITE_SETTINGS needs no runtime grant, so it counts as granted there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the choice, then asks in a yes/no dialog. Yes opens the system write-settings page
     * for this app with request code 50, which onActivityResult continues; no or cancel clear the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        String text = getString(R.string.write_settings_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(intent, 50);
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
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, taking over the service's
     * current track position and player state when both lists are the same.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackNumber = servicePlaylist.getCurrentIndex();
                    if (trackNumber == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
                        // Look up the service's current item in our list
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackNumber = newPlaylist.indexOf(currentItem);
                            if (trackNumber == -1) {
                                trackNumber = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackNumber = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackNumber)) {
                        newPlaylist.setCurrentIndex(trackNumber);
                    }
                }
                // Adopt the player's state too.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current list while
     * keeping the previous repeat and shuffle modes, sync it with the service and redraw; LOADED
     * also saves it, refreshes the controls and restarts the blinker if paused. NOT_LOADED falls
     * back to expansion, and ERROR stops the refresh animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlaybackPlaylist = false;
                if (audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Decided before playlist is replaced: if the service has no list or the old
                    // one, the service is made to follow the new list. It can only be true with a
                    // connected service, so the setPlaylist call below has one.
                    syncPlaybackPlaylist = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =  Radio24818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load writes the list back with the modes just reapplied
                    // to it.
                    savePlaylist();
                    if (syncPlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaybackPlaylist = false;
                if (audioService != null) {
                    final Playlist audioServicePlaylist = audioService.getPlaylist();
                    syncPlaybackPlaylist = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =  Radio24818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncPlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion is over on this path even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.Radio24818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if  (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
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

    /**
     * Ignores every service broadcast unless the service plays this screen's list. STATE_CHANGED
     * updates title, buttons, time and blinker for each state and redraws the list;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int playerType;
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                playerType = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's text, shows pause, stops the blink and resets
                    // the time to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through refreshPlaybackUi, which also restarts the 1000 ms
                        // progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // While paused the time view blinks until another state stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, real text is blanked unless the
                // title currently shows no_track or was never set.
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
                String extraText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (extraText != null) {
                    setTrackTitle(extraText);
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service for this list only. The title is written only
     * while trackTitleView is null, after playTrack or onStop cleared it; the time shows the
     * position or 0:00. While playing, progressUpdater is removed and posted again at 1000 ms, so
     * only one update chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            int elapsedTime = -1;
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The animation is the refresh item's expanded action view; with no item yet, refreshAnimating
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start the animation once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clearing refreshAnimating as well keeps a deferred animation from starting in a later
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = activityHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
