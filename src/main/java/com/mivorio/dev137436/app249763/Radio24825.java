/*
 * Drives a playlist screen: it builds or loads a playlist, binds to AudioService for playback and
 * to AudioCacheService for cache state, and mirrors the player's broadcasts in the play/pause
 * buttons, title text and elapsed-time text. onStart binds both services and registers three local
 * receivers, and onStop undoes each of them, so the two must stay paired. An expandable playlist
 * arrives through Radio24825_PlaylistManager broadcasts and is aligned with the service by
 * syncPlaylistWithService; otherwise it is built directly from resource arrays. Context-menu
 * entries lead to playback, cache, share and sound-setting actions, and track info is fetched
 * behind dialog 3 and shown in dialog 2.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView builds PlaylistAdapter with this
 * activity passed three times.
 */
public class Radio24825 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Holds the last text given to setTitleText, even when the title view is absent. It is saved
     * and restored with the instance state and compared with the no_track string to decide whether
     * a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Assigned from the binder in playerConnection and cleared only in onDestroy, so it can
     * outlive an unbind in onStop; nearly every use is guarded against null.
     */
    private AudioService audioService;
    /**
     * Set true in onStart right after bindService, before the connection arrives, so it marks a
     * requested binding that onStop must undo.
     */
    private boolean cacheServiceBound;

    /**
     * Texts for track-info dialog 2. onPrepareDialog hides each section whose text is null or
     * empty, and onSaveInstanceState stores all of them so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewHtml with a live item's uri, and saved to and restored from the bundle
     * under "LastBad7Html". Being volatile, a write from another thread becomes visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while needRefreshAction is true and null otherwise.
     * updateRefreshMenu expands its action view as the progress indicator and stopRefreshAnimation
     * collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before the options menu existed, so onCreateOptionsMenu expands
     * the action view once the item is found; it is also kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps or removes
     * the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it, and onPrepareDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which screen and service share one
     * object.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is set once in onCreate from StationNames.getNameResId; the share code
     * passes it to StationNames.getName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme, which onCreate calls; the initial value only holds until
     * then.
     */
    private int iconColor = -536870913;
    private int toolbarIconColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindingService marks a bind request
     * still in flight. onStart binds only when both are false, so a repeated onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Switches for the ringtone, notification, alarm and share context entries. Both
     * onCreateItemContextMenu and onContextItemSelected check them, so a disabled entry is neither
     * offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on each blinker tick, so the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity, so runnables posted from the info
     * callbacks run there, after the current message finishes.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and the service
     * consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started through the same hand-off as autoPlayTrack; onCreate sets it
     * false.
     */
    private boolean autoPlayFirst;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread once the bind succeeds; the service instance comes out of
            // the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateNowPlaying acts only when the service plays this playlist, so binding while
            // another list plays changes nothing here.
            updateNowPlaying();

            // A paused player restarts the blinking time, the same as the Paused branch of
            // AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list that isSameAs this
            // one, the service's instance replaces the local one so index and state stay in step;
            // an empty or missing service list is filled with ours. A non-empty, different list
            // keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the value this screen also sends as the PLAYER_TYPE
                        // extra in onClick and onStart.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs here when the service arrives after the playlist; if the
                // playlist arrives later, refreshPlaylistView does it. Example: launched with
                // AutoPlayTrack 2, playTrack(2) runs and the field returns to -1, so a later
                // rebind does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache name is set before this screen's own cache file is merged in.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24825_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheLoader = null;
        }
    };

    /**
     * Starts on pause and stops on Playing, Preparing, Stopped and in onStop, each time with the
     * time view forced back to visible, so the time never stays hidden once blinking ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position and reposts itself one second later only while isPlaying() is
     * true, so the loop ends by itself when playback stops. A position of -1 shows "0:00". With a
     * seek bar present the repost goes through the seek bar, otherwise through timeText.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int i;
            if (audioService != null) {
                if (seekBar != null) {
                    i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One instance for all activities of this class; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper parentChecker;

    static {
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     * onPrepareDialog uses it to skip the status fetch for a live stream already recorded there.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);

    }

    /**
     * Shows exactly one of play and pause. The requested playing state counts only while the
     * service plays this playlist, so playback of another list leaves play visible. The buttons
     * are looked up lazily because they come from the ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playState = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks Radio24825_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it to the JSON file. The empty base playlist is handed over through the static
     * setCurrentPlaylist before the service starts; the result comes back as a PLAYLIST_EXPANDED
     * or ERROR broadcast, whose handler stops the animation started at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio24825_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the resource-built list in onCreate, so both paths give the playlist
        // the same identity.
        builder.id = "Radio24825/radio_playlist_249763_137436_24825";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist basePlaylist = builder.build();

        Radio24825_PlaylistManager.setCurrentPlaylist(basePlaylist);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24825_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24825_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24825_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24825_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24825_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner now, or defers it to onCreateOptionsMenu when the menu item does not
        // exist yet.
        updateRefreshMenu();
    }

    /**
     * Builds the share line for one track. Non-empty album, artist and year are appended in that
     * order, comma-separated inside parentheses, and the URI follows when the item allows it. For
     * example, title "Song", album "Live" and year "1999" give "Song (Live, 1999)". Without a
     * title, the URI alone is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                // The parenthesised block appears only when at least one of album, artist and year
                // is non-empty; with artist "X" alone, title "Song" becomes "Song (X)".
                boolean metadataAvailable = (album != null && album.length() > 0) || (artist != null && artist.length() > 0)
                        || (year != null && year.length() > 0);
                if (metadataAvailable) {
                    title = title + " (";
                    boolean needComma = false;
                    if (album != null && album.length() > 0) {
                        needComma = true;
                        title = title + album;
                    }
                    if (artist != null && artist.length() > 0) {
                        if (needComma) {
                            title = title + ", ";
                        }
                        title = title + artist;
                        needComma = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (needComma) {
                            title = title + ", ";
                        }
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (track.isUrl()) {
                    String url = track.uri;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + url;
                }
                desc = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                desc = track.uri;
            }
        }

        // An empty result is returned unwrapped, so callers can test length() == 0 and substitute
        // the station name.
        return desc.length() > 0 ? this.getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (an empty list, or a row taller than
     * the screen), together with the playlist's playback state and current index, in this
     * activity's private preferences. refreshPlaylistView reads listIndex back. commit() writes
     * synchronously, before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * False when either side is missing; otherwise Playlist.isSameAs decides. Most UI updates and
     * all AudioServiceReceiver handling gate on this, so playback of another list leaves these
     * controls alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install and true is returned; from
     * API 23 on, Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Preferences under a fixed name, unlike the per-activity getPreferences used by savePosition;
     * shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Writes the mode into both the local and the service playlist, which can be distinct objects,
     * then persists it. A null or empty message skips the toast, as the options-menu path does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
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
     * The service receives the repeat mode through setRepeatMode, whereas shuffle is written
     * straight into the service's playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Expanding the action view shows refresh progress. Without a menu item yet, the request is
     * parked in startProgressWhenActionReady, which onCreateOptionsMenu picks up.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenActionReady = startWhenReady;
    }

    /**
     * Refreshes title, time and buttons from the service, only for this playlist. The title is set
     * only while titleText is null, after playTrack or onStop cleared it, so a title from a
     * broadcast is not overwritten on every call. The updater is removed before being reposted,
     * keeping one polling loop instead of stacking them.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
     * back to the saved row. Auto-play starts only when the service is stopped, or paused on
     * another playlist, so this playlist's own playback is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24825));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending request is consumed once, whether or not the guard allowed it to play;
            // with nothing pending, the method returns before autoPlayFirst is touched.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !playingThisPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused() && !playingThisPlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
     * action starts; the resulting PLAYLIST_SAVED broadcast has an empty handler.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.SAVE", null, this,
                Radio24825_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24825_playlist.json");
        Radio24825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up lazily and stays null until the layout contains R.id.time_current.
     */
    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Sets the playlist's current index, then sends the service's play action with TRACK_INDEX.
     * The adapter item serves only as a guard: if the adapter cannot resolve the index or there is
     * no service, nothing is sent, though the playlist index has already moved. When not bound,
     * the same intent also binds, and onServiceConnected then refreshes the views.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", track);
            startService(intent);

            titleText = null; // Forces the track title view to be looked up again

            if (!serviceBound) {
                bindingService = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the playlist's current index (0 with no playlist) plus
     * the player type; pause and stop forward their actions. Prev and next go through the service
     * when it plays this playlist, otherwise they only move the local index and redraw the list,
     * starting no playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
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

    /**
     * Checks each tracked cache entry of the playlist against the files on disk and the service's
     * current item, off the main thread, and returns whether any entry changed so onPostExecute
     * can redraw the list. owner must be set before execute. The loops test isCancelled() between
     * tracks, so onStop's cancel(true) ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio24825 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isContentDirty = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean hasBytes;
                boolean isPlayingThis;
                AudioItem currentTrack;
                int trackCount;

                // Storage and download policy are read once per run, not once per track.
                boolean canCache = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.isDownloadAllowed();

                if (owner.audioService != null) {
                    isPlayingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another playlist playing, currentTrack is AudioItem.empty(), and
                    // isPlayingThis keeps the block at the end of the loop from running.
                    currentTrack = isPlayingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentTrack);
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // An entry marked available loses the mark when its file is missing or
                            // storage is unavailable. A DOWNLOADED entry not yet marked available
                            // always counts as a change: it becomes available if its file exists
                            // and otherwise drops back to NONE.
                            if (cacheItem.available) {
                                hasBytes = false;
                                if (canCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    if (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        hasBytes = true;
                                    }
                                }
                                if (!hasBytes) {
                                    isContentDirty = true;
                                    owner.audioCacheService.setAvailable(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isContentDirty = true;
                                hasBytes = false;
                                if (canCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    if (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        hasBytes = true;
                                    }
                                }
                                if (hasBytes) {
                                    owner.audioCacheService.setAvailable(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when policy allows and the item is
                            // downloadable and not a live stream. A PLAYING or STREAMING mark on
                            // any track other than the one this playlist is actually playing is
                            // reset to STOPPED.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThis || !isCurrentItem) {
                                    isContentDirty = true;
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }
                        // The playing track is marked STREAMING or PLAYING, or PAUSED; when the
                        // service is neither playing nor paused, continue leaves its entry as it
                        // is.
                        if (isPlayingThis && isCurrentItem) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            isContentDirty = true;
                            owner.audioCacheService.setStatus(uri, state);
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playback marks are left
                    // unchanged.
                    trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                hasBytes = false;
                                if (canCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    if (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        hasBytes = true;
                                    }
                                }
                                if (!hasBytes) {
                                    isContentDirty = true;
                                    owner.audioCacheService.setAvailable(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isContentDirty = true;
                                hasBytes = false;
                                if (canCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    if (new File(owner.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        hasBytes = true;
                                    }
                                }
                                if (hasBytes) {
                                    owner.audioCacheService.setAvailable(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }

                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
                isContentDirty = false;
            }
            // The result is false when there is no playlist or no cache service, so nothing is
            // redrawn in those cases.
            return new Boolean(isContentDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean) data;
            if (!isCancelled()) {
                if (result && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /**
     * Mirrors player broadcasts into the control bar and ignores all of them while the service
     * plays another playlist. onStart registers it with the local broadcast manager and onStop
     * unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing shows the new title and the pause button at once, and resets seek
                    // bar and time to zero ahead of the first position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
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

                    // A stopped player resets seek bar and time, shows play, and blanks the title
                    // unless it already shows no_track. The seek bar is looked up here because
                    // onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                }

                // Every state broadcast, including states without a case, redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The position comes from the broadcast, with 0 when the extra is absent.
                    position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the title does not already show no_track, matching the
                // Stopped branch.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTitleText(title);
            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }

            }
        }
    }

    // Brings the given playlist in line with the one the audio service is playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds a different list that isSameAs newPlaylist, its current track is
        // located in newPlaylist: the service list's index is kept while it still points at the
        // service's current item, otherwise indexOf and then indexOfUri search. Example: the
        // service list's index 4 no longer matches its current item, which sits at 6 in
        // newPlaylist, so 6 is set. A service list equal to the field playlist skips this step.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        // A different playlist keeps playing and is not replaced.
                        return;
                    }
                    int currentPos = current.getCurrentIndex();
                    if (currentPos == -1 || !AudioItem.areSame(current.getItem(currentPos), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPos = newPlaylist.indexOf(currentTrack);
                            if (currentPos == -1) {
                                currentPos = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPos = -1;
                        }
                    }
                    // An index of -1 or outside newPlaylist leaves its current index as loaded.
                    if (newPlaylist.isValidIndex(currentPos)) {
                        newPlaylist.setCurrentIndex(currentPos);
                    }
                }
                // The service's playback state is copied so the list reflects what the player is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then adopts newPlaylist with no
            // state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both replace the playlist with the
     * manager's static current list while keeping this screen's repeat and shuffle modes;
     * NOT_LOADED falls back to expanding from resources, which later yields EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local one: the new list goes to the service when the service
                // had none or was on this playlist.
                boolean needsPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio24825_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    // Repeat mode carries over from the previous list rather than the loaded
                    // playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // Only the loaded path saves here; the expansion request already carries
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused player restarts the blinking time, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio24825_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh animation whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusVal = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING ends
                    // the refresh animation; load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Set from cacheConnection. When it is null, cache actions are sent as intents to
     * AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored after layout in onPrepareDialog; showTrackInfo and clearTrackInfo
     * reset it to 0 for a new result.
     */
    int trackInfoScrollY;

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Item whose info is being fetched behind dialog 3. It is saved as a parcelable so onCreate
     * can tell a fetch was under way, and cleared by showTrackInfo, a failed asset open, a cancel,
     * or onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices are ignored; any other row starts that track through playTrack.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with a phone), 2
        // notification, 3 alarm, 4 share. An index outside the playlist yields an empty menu; a
        // null item gets the generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on group id, using the item id as track index; -1 and unknown groups go to
        // the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean handled = true;

            switch (item.getGroupId()) {
                // The three sound groups first need write-settings access; without it the request
                // detours through requestWriteSettings and resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            requestSetAs(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            requestSetAs(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            requestSetAs(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;

                // Shares describeTrack's text, or the station name when the track gives none; a
                // null playlist or item shows an error toast and starts nothing.
                case 4: { // Share
                    Intent intent = null;
                    if (shareEnabled) {
                        int errorResId = 0;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(trackIndex);
                            if (selectedTrack != null) {
                                String text = describeTrack(selectedTrack);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (errorResId != 0) {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch that suits the item.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // For a downloadable, non-live item, starts a download whose completion fires
                // runPendingIntent: a PLAY request for this track carrying player type, playlist
                // id, manager prefix, title, and a second PendingIntent that reloads the playlist
                // from its JSON file.
                case 11:// Go Online
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            boolean isStream = selectedItem.type.isLiveStream();
                            if (!isStream) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching an earlier one with the same action and component,
                                // whose old extras flag 0 would otherwise return.
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String currentTitle = selectedItem.title;

                                Intent runIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                                runIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                                runIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    runIntent.putExtra(
                                            "com.mivorio.dev137436.app249763.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                runIntent.putExtra(
                                        "com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio24825_PlaylistManager.getActionPrefix());
                                if (currentTitle != null && !currentTitle.isEmpty()) {
                                    runIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE",
                                            currentTitle);
                                }

                                Intent managerIntent = Radio24825_PlaylistManager.createLoadIntent(this, "Radio24825_playlist.json");
                                runIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), managerIntent, 0));

                                PendingIntent runPendingIntent = PendingIntent.getService(this, requestCode, runIntent, 0);
                                // A null PendingIntent shows an error and returns true at once.
                                // Without the cache service bound, the same download is requested
                                // by intent with AUTOPLAY true.
                                if (runPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, runPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", runPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Same guards as Go Online, but with no auto-play: the download goes to the bound
                // service or by intent with AUTOPLAY false.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Needs the bound cache service; no intent is sent otherwise.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Queue and Play both start the track at once.
                case 14: // Queue
                case 15: // Play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:// Pause
                    // Acts only on the row that is the current track of the playlist the service
                    // is playing; other rows do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Clear progress
                    // For the playing track the service position is reset together with the stored
                    // progress; for any other track only the cache service's progress is zeroed,
                    // which needs that service bound. The list is redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean newProgress = false;
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (isPlayingThis && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();

                            newProgress = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            newProgress = true;
                        }
                        if (newProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Remove cache
                    // Deletes through the bound service, or by a DELETE intent when it is not
                    // bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
            }
            if (!handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * ringtoneType 1, 2 or 3 means ringtone, notification or alarm, and also serves as the
     * permission request code that onRequestPermissionsResult maps back. With storage permission
     * the sound is set at once and the pending pair cleared; otherwise a rationale dialog or the
     * system request follows, and the pending pair carries the track across.
     */
    private void requestSetAs(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRequestType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType becomes the request code; a negative answer
                                // or a cancel clears the pending pair so a later result finds
                                // nothing to act on.
                                ActivityCompat.requestPermissions(Radio24825.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dismissListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Shows a confirm dialog whose yes button opens the system write-settings screen for this
     * package with request code 50; onActivityResult retries requestSetAs from the pending pair.
     * No or cancel clears the pair.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dismissListener, cancelListener);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and for the ringtone type a device with a phone. Each failure shows its own
     * toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int toneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", toneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE return a name; any other value,
     * including 3, throws IllegalArgumentException, so callers pass only those three constants.
     */
    private String getSoundTypeName(int toneType) {
        int id;
        switch (toneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }

        String name = getString(id);
        return name;
    }

    /**
     * Records the text in statusText even when no view is found, so it survives recreation; the
     * view is found again after playTrack or onStop cleared it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Order matters: the controls ViewStub is inflated before the buttons are looked up, and the
     * recycler and its layout manager exist before any refreshPlaylistView. Saved state is
     * restored next, then the playlist is requested from the manager for an expandable list or
     * built straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24825_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated activity resolves it again because the field starts at -1.
        if (themeColor == -1) {
            themeColor = StationNames.getNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A dialog 2 that was showing, or a pending info fetch, marks wasShowingTrackInfo,
            // which sets the load's max age to 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; after recreation it stays -1, so a rotation
        // does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request goes out; only the
        // flags are set and the spinner resumes if expanding.
        if (!Radio24825_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24825_track_types, R.array.Radio24825_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.LOAD", null, this,
                        Radio24825_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24825_playlist.json");

                // Max age is 0 when track info was showing, otherwise 86,400,000 ms (24 hours),
                // sent as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                this.startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the same id, shown at once, and never goes through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24825/radio_playlist_249763_137436_24825";
                builder = builder.fromResources(this,
                        R.array.Radio24825_track_files, R.array.Radio24825_track_titles,
                        R.array.Radio24825_track_descriptions, R.array.Radio24825_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; after recreation the restored flags stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24825_track_types,
                        R.array.Radio24825_track_files);
            }

            if (Radio24825_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewLayout);

        // Stores the rotation at creation in displayRotation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the icon color from the theme.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio24825_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                Intent loadIntent = new Intent("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.action.LOAD", null, this,
                        Radio24825_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24825_playlist.json");
                long maxAge = 86400000L;
                loadIntent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback index each time the screen leaves the foreground.
        savePosition();

        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    protected void onToolbarSwatchReady(int color, int textSwatchColor) {
        if (color != -1) {
            controlsColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarTheme(textSwatchColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A missing or empty title shows track_has_no_title instead of a blank line.
                    if (title != null && title.length() > 0) {
                        textView.setText(title);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                String album = trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                String year = trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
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

                View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shout = trackInfoShoutcast;
                if (shout != null && shout.length() > 0) {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(shout);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String description = trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the text is laid out and reads
                        // trackInfoScrollY only then; only a dialog with a description restores
                        // its offset.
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

            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            // Without an item, removing dialog 3 and the error toast are posted so they run after
            // showDialog returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            showToast(getString(R.string.error_unable_to_get_track_info));
                        }
                    });
                }
                return;
            }
            // A live stream already recorded in lastBadHtml skips the fetch and opens dialog 2
            // with an empty status.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    // The status goes to showTrackInfo (Radio24825DownloadListener); a page that is no status
                    // page is remembered in lastBadHtml.
                    StreamInfoTask.DownloadListener2 trackInfoListener = new Radio24825DownloadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                    pendingTask = task;
                    task.execute(item.uri);
                    return;
                } else {
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
            }
            pendingTrackItem = item;
            // The file's tags (artist, album, year) fill the dialog (Radio24825TrackInfoListener).
            TrackInfoListener trackInfoListener = new Radio24825TrackInfoListener(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                pendingTask = task;
                try {
                    String trackUrl = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are opened relative to the playlist folder when it is non-empty;
                    // folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (!(folder == null || "".equals(folder))) {
                        trackUrl = folder + "/" + trackUrl;
                    }
                    AssetFileDescriptor descriptor = getAssets().openFd(trackUrl);
                    task.execute(descriptor);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showToast(getString(R.string.metadata_error_retrieving));
                            }
                        });
                    }
                    return;
                }
            }
            // An item that is neither live nor an asset is fetched over HTTP by its uri.
            HttpInfoTask task = new HttpInfoTask(trackInfoListener);
            pendingTask = task;
            task.execute(item.uri);
            return;
        } else {
            return;
        }
    }

    /**
     * Turns a stream-status result into dialog 2. The pending fetch state is cleared at once; the
     * handler then closes dialog 3, fills the trackInfo fields and opens dialog 2. With a status,
     * the song title goes below the track title after a blank line and a five-line status text is
     * built. Album, artist and year are always emptied here.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compares references, so only the exact TrackInfo2.empty() object counts as
                    // no status.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // status 0 reads as offline, any other value as online.
                        builder.append(getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
                        builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(sep);
                        builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(sep);
                        builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(sep);
                        builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio24825TrackInfoListener, Radio24825ShowInfoRunnable).
     */
    static void clearTrackInfo(Radio24825 radio) {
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
    static void refreshTrackInfoFields(Radio24825 radio) {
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
    static void updateTrackInfoViews(Radio24825 radio) {
        if (radio.showingTrackInfo && radio.trackInfoView != null) {
            TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(radio.trackInfoTitle);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone entry and gets the unable_to_set_ringtone_on_wifi toast.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean playlistExpandable;

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Also clears the deferred-start flag, so a menu created later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSetAs(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            // Saves the scroll position before re-expanding so the list can return to it.
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // With a track loaded in the service, whichever playlist it belongs to, the text is
            // its now-playing text (unless that is no_track) plus the item's uri for URL items;
            // otherwise this playlist's current item is described. An empty result falls back to
            // the station name.
            case R.id.share:
                String text = "";
                AudioItem audioItem;
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        String url = audioItem.uri;
                        text = text + url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            boolean inherited = super.onOptionsItemSelected(menuItem);
            if (!inherited) {
                return false;
            }
        }
        return true;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio24825_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending binding is undone. bindingService is reset with it, so the next
        // onStart binds again.
        if (serviceBound || bindingService) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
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

        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }

        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending info fetch and drops the service reference before the superclass
        // teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 derives the icon color from the theme's primary color, and any other value is used
     * directly; if the theme attribute resolves to 0, iconColor keeps its previous value.
     * toolbarIconColor becomes the accent from the primary color, or the icon color without the
     * attribute. The icon color tints play, pause and stop and colors the title and time.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, resId));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        toolbarIconColor = iconColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, resId), iconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dismissListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by which; back or outside taps go
        // to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, dismissListener);
        builder.setNegativeButton(android.R.string.no, dismissListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The sound request waiting for a permission answer, as type and track index; -1 means none is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background color of the controls bar, set in onToolbarSwatchReady when a swatch color
     * arrives.
     */
    private int controlsColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio24825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

}
