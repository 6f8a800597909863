/*
 * Runs a radio station list screen: a playlist in a RecyclerView, plus play, pause and stop
 * controls that drive a bound AudioService, with an AudioCacheService bound alongside for cached
 * files. onCreate either builds the playlist from resource arrays or asks
 * Radio24811_PlaylistManager to load or expand it, and that result comes back as a local broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters, so each start pairs with one stop. The activity's playlist and
 * the service's playlist are compared with matches throughout, and the controls act on the service
 * only when the two match.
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
 * The activity is its own click listener for the control buttons, and also the item click and
 * context menu listener that refreshList passes into each new PlaylistAdapter. Context menu
 * entries carry the list position as the item id and the action as the group id.
 */
public class Radio24811 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog scrolls back to it. A fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by applyTrackInfo and read by onPrepareDialog for dialog
     * 2. Each is saved in onSaveInstanceState and restored in onCreate, so a recreated activity
     * can redraw the dialog without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is under way, or null when none is. It is saved under
     * GettingTrackInfo, so a recreated activity sees it in onCreate and counts the lookup as still
     * running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml. When a live stream's uri equals it, onPrepareDialog skips
     * the stream lookup and shows empty info at once. It is volatile, so a write from another
     * thread is seen by the next read on any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready. The
     * service connection and refreshList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and it stays null when
     * needRefresh is false, because the item is then removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshing runs before the refresh item exists. onCreateOptionsMenu then
     * starts the progress as soon as the item is available, and the flag survives recreation
     * through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action is kept in the options menu. onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be shown. Its OK button and its cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Index handed to StationNames.getName for the share text fallback when no item text can be
     * built. Nothing in this class changes it from -1.
     */
    int stationIndex = -1;
    /**
     * The ringtone, notification or alarm request waiting on a permission. Types 1, 2 and 3 map to
     * RingtoneManager types 1, 2 and 4 in saveWithPermission and onRequestPermissionsResult, and
     * -1 in both fields means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyToolbarTheme replaces the initial value with a
     * color taken from the theme or from the toolbar swatch.
     */
    private int toolbarTint = -536870913;
    private int controlTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags start false. Context menu groups 1 to 3 are added only when their flag is
     * true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility state of the blinking time text. blinkTimer's runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper.
     * showTrackInfo relies on that to touch dialogs from a result that may be delivered elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It stays -1 if no default display is returned.
     */
    private int startRotation = -1;
    /**
     * Track requested through the AutoPlayTrack intent extra on a fresh start, or -1. It is played
     * once the service is connected or the list is refreshed, then reset to -1 so it plays only
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to AudioService. On connection it updates the controls, then reconciles
     * the service's playlist with this screen's playlist before any pending auto play runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference supplies the service.
            // The later null checks on audioService cover a reference that yields null.
            Radio24811.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio24811.this.serviceBound = true;
            showsElapsedTime();
            Radio24811.this.refreshPlayerUi();
            // Playback already paused on this playlist, for example when returning to the screen,
            // restarts the blinking time text.
            if (Radio24811.this.audioService != null && Radio24811.this.isCurrentPlaylist()
                    && Radio24811.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio24811.this.startBlinking();
            }
            // Nothing is reconciled until both the playlist and the service exist. A playlist that
            // arrives later is handed over through syncPlaylist in PlaylistManagerReceiver.
            if (Radio24811.this.playlist != null && Radio24811.this.audioService != null) {
                Playlist playerPlaylist = Radio24811.this.audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // When the service already holds a matching non-empty playlist, its instance
                    // replaces this screen's playlist and the adapter's playlist. Both then share
                    // one object, with the service's current index and state. A non-matching
                    // service playlist is left alone.
                    if (Radio24811.this.playlist.matches(playerPlaylist)) {
                        Radio24811.this.playlist = playerPlaylist;
                        Radio24811.this.audioService.playerType = 3;
                        Radio24811.this.audioService.setAutoPlay(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio24811.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // An empty service playlist is simply replaced by this screen's playlist. The
                    // value 3 is the same player type set everywhere this class hands a playlist
                    // to the service.
                    Radio24811.this.audioService.setPlaylist(Radio24811.this.playlist);
                    Radio24811.this.audioService.playerType = 3;
                    Radio24811.this.audioService.setAutoPlay(isCacheSupported());
                }
                isCacheSupported();
                // A requested track wins over autoPlayFirst. Both are cleared, so a later
                // reconnection does not start playback again.
                if (Radio24811.this.autoPlayTrack >= 0) {
                    Radio24811.this.playTrack(Radio24811.this.autoPlayTrack);
                    Radio24811.this.autoPlayTrack = -1;
                    Radio24811.this.autoPlayFirst = false;
                    return;
                }
                if (Radio24811.this.autoPlayFirst) {
                    Radio24811.this.playTrack(0);
                    Radio24811.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // that checks only audioService != null still reaches the old service object.
            Radio24811.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told to use audio_cache.dat before it loads and merges this
            // screen's own cache file, so the merge happens after the cache has been selected.
            Radio24811.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio24811.this.cacheBound = true;
            Radio24811.this.cacheService.changeCache("audio_cache.dat");
            Radio24811.this.cacheService.loadAndMerge("Radio24811_cache.dat");
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only cacheLoader is dropped here. cacheService and cacheBound keep their values
            // until onStop unbinds.
            Radio24811.this.cacheLoader = null;
            isCacheSupported();
        }
    };
    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing. The view is found lazily
            // by setTimeText.
            if (Radio24811.this.timeView != null) {
                TextView view;
                int visibility;
                // Each tick applies the opposite of the current blinkVisible and then flips it.
                // Starting from false, the first tick hides the text, the next shows it, and so
                // on.
                if (Radio24811.this.blinkVisible) {
                    view = Radio24811.this.timeView;
                    // INVISIBLE keeps the text's space, so the controls do not shift while it
                    // blinks.
                    visibility = View.VISIBLE;
                } else {
                    view = Radio24811.this.timeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio24811.this.blinkVisible = !Radio24811.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the elapsed time once a second. It reschedules itself only while the service reports
     * isPlaying, so pause, stop or an error ends the chain, and refreshPlayerUi starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio24811.this.audioService != null) {
                if (Radio24811.this.seekBar != null) {
                    int pos = Radio24811.this.audioService.getPosition();
                    // A position of -1 means the service has no position. The seek bar still gets
                    // -1, and the text shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        Radio24811.this.seekBar.setProgress(pos);
                        Radio24811.this.setTimeText(formatTime(pos));
                    } else {
                        Radio24811.this.seekBar.setProgress(pos);
                        Radio24811.this.setTimeText("0:00");
                    }
                    if (Radio24811.this.audioService.isPlaying()) {
                        Radio24811.this.seekBar.postDelayed(Radio24811.this.progressRunnable, 1000L);
                    }
                    return;
                }
                showsElapsedTime();
                int pos = Radio24811.this.audioService.getPosition();
                if (pos != -1) {
                    Radio24811.this.setTimeText(formatTime(pos));
                } else {
                    Radio24811.this.setTimeText("0:00");
                }
                if (Radio24811.this.audioService.isPlaying()) {
                    Radio24811.this.timeView.postDelayed(Radio24811.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", album "Live", no artist and
     * year "1999" give "Song (Live, 1999)", and for a stream the uri follows after a space. With
     * no title only the uri is used, and with neither the result is empty. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present go inside the parentheses, separated by commas,
                // and the parentheses are left out when none is present. For example, title Song
                // with artist A and no album or year gives Song (A).
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // For URL items the address follows the text. Title Radio with no other fields and
                // uri U gives Radio U.
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
                result = text;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Ringtone setting needs WRITE_EXTERNAL_STORAGE. The request is kept in pendingType and
     * pendingIndex so that the rationale dialog or the system permission prompt can complete it
     * later. When the permission is already granted, the ringtone is set at once and the pending
     * fields are cleared.
     */
    private void saveWithPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees an explanation
            // dialog, and only its positive button asks the system for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Every answer except the positive button drops the pending request, so a
                        // later permission result does not act on a stale index.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio24811.this.pendingType = -1;
                                Radio24811.this.pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which is 1, 2 or 3, and
                                // onRequestPermissionsResult switches on exactly these codes to
                                // pick the ringtone type.
                                ActivityCompat.requestPermissions(Radio24811.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio24811.this.pendingType);
                                return;
                            default:
                                Radio24811.this.pendingType = -1;
                                Radio24811.this.pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio24811.this.pendingType = -1;
                        Radio24811.this.pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The menu types 1, 2 and 3 map to the RingtoneManager constants 1 for ringtone, 2 for
        // notification and 4 for alarm, which are the values getTypeName accepts.
        switch (type) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        // The pending fields are cleared only on the direct path. On the request paths above they
        // stay set until onRequestPermissionsResult or a dialog answer clears them.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxMillisecsSinceExpanded) {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.LOAD", null, this, Radio24811_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24811_playlist.json");
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsSinceExpanded);
        startService(svcIntent);
    }

    /**
     * Marks the lookup finished at once, then does the dialog work on the handler: it removes the
     * progress dialog 3, stores the result fields, resets the scroll and shows dialog 2. Posting
     * lets the caller deliver the result from any thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio24811.this.removeDialog(3);
                    Radio24811.this.applyTrackInfo(item, trackInfo);
                    Radio24811.this.trackInfoScrollY = 0;
                    Radio24811.this.showingTrackInfo = true;
                    Radio24811.this.showDialog(2);
                    Radio24811.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A static entry point through which other classes of the package can hand a lookup result to
     * the private showTrackInfo.
     */
    static void deliverTrackInfo(Radio24811 activity, AudioItem item, TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * The lookup is over, as at the start of showTrackInfo: task and item are cleared, so a
     * recreated activity does not start it again. Used by TrackInfoCallback and TrackInfoRunnable.
     */
    void stopDownloadAnimation() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * A new result opens scrolled to the top, as in showTrackInfo.
     */
    void setDialogLayoutParams() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Closes a track info dialog left from an earlier result, so dialog 2 is built afresh.
     */
    void dismissAlertDialog() {
        removeDialog(2);
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // The check against TrackInfo2.empty() compares references, so only the very object
        // returned by empty() counts as having no metadata. Any other non-null result is shown in
        // full.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // The song title goes below the station title after a blank line. Station Jazz
                // with song Blue gives Jazz, an empty line, then Blue.
                this.trackTitle = item.title + newline + newline + trackInfo.getSongTitle();
            } else {
                this.trackTitle = item.title;
            }
            // Builds five lines of stream status. The first says online when status is non-zero
            // and offline when it is zero, and the others give current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            this.trackTitle = item.title;
            shoutcast = "";
        }
        this.trackShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for results from this method.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores it under PLAYLIST_MODE. The toast is shown only for a non-empty
     * message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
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
        // commit writes synchronously on the calling thread, so the mode is stored before the
        // method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode, while this screen's playlist field
     * is set directly. The mode is stored under REPEAT_MODE in the same preferences file as the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.yes, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    private void updatePlayPause(boolean playing) {
        // Pause is shown only while the service plays this screen's own playlist. If the service
        // plays another list, the play button stays visible here.
        boolean showPause = playing && isCurrentPlaylist();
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

    // Constant feature flags of this player screen
    private static boolean isSeekable() {
        return false;
    }

    /**
     * True only while the cache service is bound and the path it resolves for the cached name
     * exists on disk. The check does file I/O, and CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String cachePath) {
        return this.cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(this.cacheService.getCachePath(cachePath)).exists();
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * On Android 6 and later, ringtone changes need the write settings permission. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * then resumes the pending request through saveWithPermission.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio24811.this.pendingType = -1;
                        Radio24811.this.pendingIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        Radio24811.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio24811.this.pendingType = -1;
                        Radio24811.this.pendingIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio24811.this.pendingType = -1;
                Radio24811.this.pendingIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service has no playlist, the new list is handed over as it is.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service still holds an instance other than this screen's playlist, the
                // new list is handed over only if it matches the service's list. A non-matching
                // new list returns here and leaves the service untouched.
                if (!currentPlaylist.isSameAs(this.playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is reused when it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. An index found neither way stays -1 and is not
                    // applied.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state in both the matching and
                // same-instance cases, so its markers show whether the track is playing or paused.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so a quick series of messages updates the
            // same toast rather than creating a new one for each.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private void applyToolbarTheme(int color) {
        int e;
        // -1 means no tint was supplied, so the icon color is derived from the toolbar theme's
        // primary color. When the theme attribute resolves to 0, the previous tint is kept.
        if (color == -1) {
            e = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.toolbarTint = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, e));
            }
        } else {
            this.toolbarTint = color;
        }
        // controlTint starts as the toolbar tint and becomes the accent color derived from the
        // theme when the attribute resolves. Only toolbarTint is applied to the views below.
        this.controlTint = this.toolbarTint;
        e = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (e != 0) {
            this.controlTint = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, e), this.toolbarTint);
        }
        ImageView playPauseStop = (ImageView) findViewById(R.id.play);
        if (playPauseStop != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its color with the tint.
            playPauseStop.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        playPauseStop = (ImageView) findViewById(R.id.pause);
        if (playPauseStop != null) {
            playPauseStop.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.toolbarTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.toolbarTint);
        }
        playPauseStop = (ImageView) findViewById(R.id.stop);
        if (playPauseStop != null) {
            playPauseStop.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and for type 1 a phone-capable device. The first check that fails shows its
        // toast and ends the request.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the RingtoneManager type. Its outcome comes back as a broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached. Later calls reuse it until the field is cleared.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Sets the index on this screen's playlist first, so the service receives a list that already
     * points at the chosen track. Nothing is sent when the adapter has no item at that position or
     * the service is not connected.
     */
    private void playTrack(int newTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(newTrack) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", newTrack);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi see null and therefore write the service's
            // now playing text into the title again.
            titleView = null;
            // While the service is still unbound, the method binds and stops here.
            // onServiceConnected then refreshes the UI, so refreshPlayerUi runs in only one of the
            // two paths.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTitleText(String text) {
        // statusText keeps the last title, so it can be saved across recreation and compared with
        // the no_track text by AudioServiceReceiver.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean isCacheSupported() {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only the three RingtoneManager types this class passes, which are 1, 2 and 4. Any
     * other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A builder-made playlist is published first through the static
     * setCurrentPlaylist, and the progress indicator runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24811_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio24811/radio_playlist_249763_137436_24811";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is assigned twice, and the class name, set last, is the id that gets built.
        // onCreate builds its resource playlist the same way, so both paths produce playlists with
        // the same id.
        playlistBuilder.id = getClass().getName();
        Radio24811_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24811_track_files);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24811_track_titles);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24811_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24811_track_types);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24811_playlist.json");
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        startRefreshing();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, and later calls only swap its playlist so the
        // adapter instance is kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio24811));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position comes from this activity's private preferences, where savePosition
        // stored it under listIndex. Position 0 is used when nothing was stored.
        SharedPreferences savedInstanceState = getPreferences(MODE_PRIVATE);
        if (savedInstanceState != null) {
            int listIndex = savedInstanceState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        boolean playlistChanged;
        // Auto play waits until both the playlist and the service are available. Without the
        // service, the requests stay set for onServiceConnected.
        if (this.playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // playlistChanged is true when this list matches the service's list. A stopped
                // service is always taken over, while a paused one is taken over only when it is
                // paused on a different list, so a paused track of this list is not restarted.
                playlistChanged = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                playlistChanged = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The local variable starts as null, so the branch always runs. The mode comes from this
     * screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. RecyclerView.NO_POSITION, for an empty list or a
            // row too tall to fit, becomes 0, so refreshList scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences savedInstanceState = getPreferences(MODE_PRIVATE);
            if (savedInstanceState != null) {
                SharedPreferences.Editor editor = savedInstanceState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // With a playlist, its playback state name and current index are saved
                    // alongside the scroll position.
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
     * False whenever either side is missing. The controls, the receivers and the UI updates are
     * gated on this, so they act only for this screen's own playlist.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Stopping also forces the text visible, so a blink that ended on a hidden tick does not
        // leave the time hidden.
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6 no runtime write settings permission exists, so writing is always
        // allowed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE reports no
     * phone, which rules out setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Remembers to start the progress later if the refresh action is not ready yet
    private void startRefreshing() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshing() {
        // Clearing progressPending as well keeps a recreated options menu from starting the
        // progress again.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Does nothing unless the service plays this screen's playlist. The title is written only when
     * titleView is null, as after playTrack or onStop, so a title shown from a broadcast is not
     * overwritten.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps only one progress chain running, even when
                    // this runs repeatedly while playing.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * The playlist manager gets the list through the static setCurrentPlaylist, which must be
     * called before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.action.SAVE", null, this, Radio24811_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24811_playlist.json");
        Radio24811_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svcIntent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the list position.
        // onContextItemSelected decodes the same pair: 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check setRingtone
            // makes for type 1.
            if (this.canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24811_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If writing is now allowed, the pending
        // request goes on to the storage permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index, or 0 with no playlist, taking the service over from any other
                // list.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous goes to the service. Otherwise only
                // the local current index moves and the list redraws, without starting playback.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu, and -1 marks entries
        // not created there, which go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();
            if (type != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets the inner cases leave both switches at once with break groups and
                // reach the final return true. A plain break inside the inner switch instead
                // reaches the analytics calls and its own return true.
                groups:
                switch (type) {
                    case 1:
                        // When write settings are already allowed, the request goes straight to
                        // the storage permission step. Otherwise the write settings screen is
                        // requested first, and onActivityResult comes back here through
                        // saveWithPermission.
                        if (this.canSetRingtone) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, position);
                                return true;
                            }
                            requestWriteSettings(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.canSetNotification) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, position);
                                return true;
                            }
                            requestWriteSettings(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.canSetAlarm) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, position);
                                return true;
                            }
                            requestWriteSettings(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.canShare) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = describeItem(audioItem);
                                    // An item that yields no text is shared as the station name
                                    // wrapped in listening_to, the same fallback the share menu
                                    // action uses.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : text;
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
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (type) {
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    // Download with auto play applies only to downloadable items
                                    // that are not live streams. The PendingIntent that is built
                                    // starts AudioService at this position once the download
                                    // finishes, with the playlist id, the manager prefix and a
                                    // load intent for the saved playlist.
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so it is not matched with an earlier
                                        // pending intent whose Intent is equal.
                                        int downloadRequestId = IdGenerator.next();
                                        String title = audioItem.title;
                                        Intent svcIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                                        svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
                                        svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                                        if (this.playlist != null) {
                                            svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", this.playlist.id);
                                        }
                                        svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24811_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio24811_PlaylistManager.createLoadIntent(this, "Radio24811_playlist.json");
                                        svcIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestId, svcIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service takes the download directly.
                                            // Otherwise the same request is sent as a DOWNLOAD
                                            // intent to AudioCacheService with the auto play
                                            // intent attached.
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 13: {
                                if (this.playlist != null && cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 14:
                            case 15:
                                playTrack(position);
                                break;
                            case 16:
                                // Pause and stop reach the service only when the entry is the
                                // current track of the list the service is playing. Any other
                                // entry falls through and does nothing.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Reset clears the service's position when the entry is the
                                // current track being played, and clears the stored cache progress
                                // for the uri whenever the cache service is bound. The list
                                // redraws only if something was cleared.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.resetPosition();
                                        if (cacheService != null) {
                                            cacheService.setProgress2(this.playlist.getUri(position), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress2(this.playlist.getUri(position), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Track info stores the item and shows progress dialog 3, whose onPrepareDialog
                // starts the lookup that ends in showTrackInfo.
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24811_activity_title);
        // The controls come from a ViewStub filled with radio_controls. If nothing is inflated,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restartingTrackInfo;
        // Restores the track info state and the menu flags. restartingTrackInfo becomes true if
        // the dialog was showing or a lookup was pending, which changes the age passed to
        // loadPlaylist below.
        if (savedInstanceState != null) {
            restartingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restartingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restartingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restartingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto play request is read only on a fresh start, so a recreation after rotation does
        // not trigger it again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // With the playlist manager idle, an expandable playlist is loaded asynchronously, and a
        // plain one is built at once from the resource arrays. The load is allowed 86400000 ms,
        // which is 24 hours, on a fresh start and 0 when track info is being restored.
        if (!Radio24811_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24811_track_types, R.array.Radio24811_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !restartingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio24811/radio_playlist_249763_137436_24811";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio24811_track_files, R.array.Radio24811_track_titles, R.array.Radio24811_track_descriptions, R.array.Radio24811_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, a fresh start recomputes both flags
            // here, since a recreation already restored them. A running expansion shows the
            // progress, and the result arrives at the receiver registered in onStart.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio24811_track_types, R.array.Radio24811_track_files);
            }
            if (Radio24811_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.startRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the tint from the theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Radio24811.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio24811.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes dialog 3,
                        // so the next lookup builds it afresh.
                        if (Radio24811.this.trackInfoTask != null) {
                            Radio24811.this.trackInfoTask.cancel(true);
                            Radio24811.this.trackInfoTask = null;
                            Radio24811.this.trackInfoItem = null;
                            Radio24811.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is always shown in the toolbar rather than in the overflow menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can be refreshed. A start that was
        // requested before the menu existed runs now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not deliver a result to this destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share prefers the service's now playing text unless it is the no_track
                // placeholder, then adds the uri for URL items. Without a track in the service it
                // describes this playlist's current item, and with no text at all it names the
                // station.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode silently but leave handled false, so the item
                // also goes to the superclass, whose answer is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved each time the screen pauses, so
        // refreshList can restore them.
        savePosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descText;
        switch (id) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set. Each section whose text
                // is empty hides its heading, divider and text, and a missing title shows
                // track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(this.trackTitle);
                        }
                    }
                    View head = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    descText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackArtist);
                            descText.setVisibility(View.VISIBLE);
                        }
                    }
                    head = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    descText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackAlbum);
                            descText.setVisibility(View.VISIBLE);
                        }
                    }
                    head = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    descText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear == null || this.trackYear.length() <= 0) {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackYear);
                            descText.setVisibility(View.VISIBLE);
                        }
                    }
                    head = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    descText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    } else {
                        if (head != null) {
                            head.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackShoutcast);
                            descText.setVisibility(View.VISIBLE);
                        }
                    }
                    head = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // With no description the method leaves here, so the saved scroll offset is
                    // applied only when a description is shown.
                    if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                        if (head != null) {
                            head.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                        break;
                    }
                    if (head != null) {
                        head.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(this.trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the new text has been laid out, so
                            // the restored offset is not cut short by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio24811.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3: {
                AudioItem item = this.trackInfoItem;
                // Live streams use StreamInfoTask unless their uri matches lastBadHtml, in which
                // case empty info is shown at once. Other items use AssetInfoTask for assets and
                // HttpInfoTask for everything else.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            this.trackInfoItem = item;
                            AudioItemLoadListener streamCallback = new AudioItemLoadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String assetFileName = item.uri;
                            String assetDir = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are joined with the playlist folder when there is one.
                            // Folder radio with uri a.mp3 gives radio/a.mp3, and an empty or null
                            // folder leaves just a.mp3.
                            String assetPath = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + assetFileName : assetFileName;
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    HttpInfoTask task = new HttpInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Radio24811ErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 are the pending types used by saveWithPermission. An
                // empty result array, from an interrupted request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer was, so it cannot be replayed later.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, a playlist that was expanded but not yet saved is expanded
        // again, and a saved one is reloaded with the 24 hour age limit.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio24811_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back, including LastBad7Html, so
        // renaming one side breaks the restore.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The first bind uses the START action with player type 3. bindRequested blocks a second
        // bind until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this process. Each is created and registered once per start, and onStop
        // removes it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio24811_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even one still waiting for its connection, then
        // resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing the cached title and seek bar makes the next start look them up again, and lets
        // refreshPlayerUi rewrite the title.
        this.titleView = null;
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        this.seekBar = null;
        stopRefreshing();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bgTint) {
        // -1 means no swatch color was found, so the control bar background keeps its color.
        // bgTint is still passed on, where -1 selects the theme tint.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(bgTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Reacts to the playlist manager's results. Loaded and expanded lists replace this screen's
     * playlist while keeping its repeat and shuffle modes, and both results update the service and
     * the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerListMatched = false;
            if ("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerListMatched must be computed against the old playlist, before the field is
                // replaced. It is true when the service has no list or plays one matching this
                // screen's list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio24811.this.playlist))) {
                    playerListMatched = true;
                }
                // The current modes are read before the swap, so the user's repeat and shuffle
                // settings carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio24811_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio24811.this.playlist = newList;
                    Radio24811.this.playlist.repeatMode = repeatMode;
                    Radio24811.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio24811.this.playlist);
                    refreshList();
                    // A loaded list is saved again at once, while an expanded list is saved by the
                    // manager because expandPlaylist asks it to save after expanding.
                    savePlaylist();
                    if (playerListMatched) {
                        audioService.setPlaylist(Radio24811.this.playlist);
                        audioService.playerType = 3;
                    }
                    isSeekable();
                    showsElapsedTime();
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSupported();
                }
                return;
            }
            if ("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Radio24811.this.playlist))) {
                    playerListMatched = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio24811_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    Radio24811.this.playlist = newList;
                    Radio24811.this.playlist.repeatMode = repeatMode;
                    Radio24811.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio24811.this.playlist);
                    refreshList();
                    if (playerListMatched) {
                        audioService.setPlaylist(Radio24811.this.playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }
                stopRefreshing();
                return;
            }
            if (!"com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app249763.Radio24811.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status name is parsed with Enum.valueOf, which throws
                    // IllegalArgumentException for a name PlaylistStatus does not define. Only
                    // ERROR_EXPANDING changes the UI, by stopping the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
            isCacheSupported();
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Everything is ignored unless the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and a reset time. Stopped resets progress and
                // clears the title unless it is the no_track text. Playing refreshes the UI, which
                // restarts the progress chain. Paused shows play and starts the blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isSeekable();
                        showsElapsedTime();
                        refreshPlayerUi();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing, and it updates the
                // seek bar when there is one and the time text in either case.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                    return;
                }
                showsElapsedTime();
                int pos = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(pos));
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped and the title already holds a real track blanks the title
                // instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio24811.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist with the files on disk and with the service's
     * current track, off the main thread. The activity field must be set before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio24811 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = this.activity.playlist;
            boolean changed = false;
            if (list != null && this.activity.cacheService != null) {
                boolean cacheAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean currentListPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is not playing this list, a placeholder from
                    // AudioItem.empty() stands in for the current item that the entries are
                    // compared against.
                    AudioItem currentItem = currentListPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                // An entry marked available whose file is gone, or whose storage
                                // is unavailable, is marked unavailable. A DOWNLOADED entry not
                                // marked available becomes available if its file exists, or is
                                // reset to NONE otherwise.
                                if (item.available) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(item.fileName))) {
                                        this.activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // lastState comes from the item fetched before the updates above,
                                // so it is the state at the start of this pass.
                                CacheItem.CacheState lastState = item.state;
                                // Queued entries start downloading when downloads are allowed, but
                                // only for downloadable items that are not live streams. Entries
                                // still marked playing or streaming are set to STOPPED unless they
                                // are the service's current item.
                                if (autoDownload && lastState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((lastState == CacheItem.CacheState.PLAYING || lastState == CacheItem.CacheState.STREAMING)
                                        && (!currentListPlaying || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the
                            // service's state. When the service is neither playing nor paused, the
                            // item is skipped and the flag is not set.
                            if (currentListPlaying && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file availability is reconciled, and
                    // playback states are left as they are.
                    int listSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                if (item.available) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread after the background pass. The list redraws only if some
            // entry changed and the task was not cancelled.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
