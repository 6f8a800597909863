/*
 * Shows a radio page: a RecyclerView of the page's playlist with play, pause and stop controls
 * that drive a bound AudioService, plus a bound AudioCacheService for cached files. The playlist
 * is built from resource arrays or, when expandable, loaded or expanded by
 * Radio24806_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver, progressUpdater and blinkTimer update the
 * controls only while the service plays this page's own playlist. Context menu entries lead to the
 * track info dialogs (ids 2 and 3), sharing, cache actions and setting sounds after permission
 * checks. Bindings and receivers are made in onStart and released in onStop.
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

public class Radio24806 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when a real swatch color (not -1) arrives, and then painted
     * on the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and put back on the title after recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Filled by playerConnection from the binder's reference. It stays null until the first
     * connection and is cleared in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache reports success in onStart, and again when the
     * connection arrives. It turns false after onStop or a disconnect, which lets the next onStart
     * bind again.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, set by cacheConnection. While it is null, the cache menu actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate and used to register and unregister all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask playlistTask;
    /**
     * Content view of dialog 2. It is inflated once in onCreateDialog and then refilled by
     * onPrepareDialog and updateTrackInfoViews.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track info dialog. They are package-visible so the listener
     * and runnable classes can write them, and onSaveInstanceState stores each one so a showing
     * dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; non-null means a fetch is
     * pending. It is saved as a parcelable, and onCreate treats its presence as a dialog to
     * restore.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose response was not a status page. isNewBadHtml compares against it so that
     * stream is not asked again. It is volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. The
     * playlist then comes from Radio24806_PlaylistManager and is saved on stop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or the list view refreshes, after which
     * the flag is reset. onCreate starts it false.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only while refreshNeeded. It is expanded and collapsed to show
     * and hide the expanding progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from showDialog(2) until that dialog's OK or cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheTask;
    /**
     * Views looked up lazily on first use. trackTitleView and seekBar are cleared in onStop and
     * looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to StationNames.getName for the share text fallback when no track text can be built.
     */
    int shareTitleId = -1;
    /**
     * Pending sound request, kept across the rationale dialog, the runtime permission prompt and
     * the system settings screen; -1 in both means none. Codes 1, 2 and 3 become sound types 1, 2
     * and 4 (ringtone, notification, alarm) in setTrackAsSound and onRequestPermissionsResult.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme overwrites both from the theme or from the toolbar
     * swatch.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound means a live connection. serviceBinding means bindService was called and no
     * connection has arrived yet, or the service dropped and the binding waits to reconnect.
     * Either flag makes onStop unbind and keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers. The three sound entries start
     * disabled and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink. Each blinkTimer tick shows the time when it is true and hides it when
     * false, then flips it.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and a service tries it
     * and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Player binding. On connection it settles which playlist object the page and the service
     * share and runs any pending automatic start.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; get() may yield null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            serviceBinding = false;
            // Runs before the playlist handoff below, so it reflects the service's playlist as it
            // stood at connection.
            updatePlayerControls();
            // A service paused on this playlist restarts the blinking time display that onStop
            // ended.
            if (audioService != null && isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist existingPlaylist = audioService.getPlaylist();
                // Three cases. The service holds an equal non-empty list: the page adopts the
                // service's instance, so both share the current index and state. The service holds
                // nothing or an empty list: it gets the page's list. The service holds some other
                // non-empty list: it is left playing untouched.
                if (existingPlaylist != null && existingPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(existingPlaylist))
                    {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (oldAdapter != null)
                            oldAdapter.setPlaylist(existingPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The return skips the autoPlayFirst check, so at most one automatic start happens
                // and both flags are cleared with it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The binding stays registered and serviceBinding turns true, so onStop still unbinds
            // and onStart does not bind a second time.
            serviceBound = false;
            serviceBinding = true;
        }
    };

    /**
     * Cache binding. It uses the same binder scheme as the player and prepares the cache files
     * once connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // changeCache runs first, so the following loadAndMerge works on the audio_cache.dat
            // cache.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24806_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind the cache again.
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the current time view on and off while playback is paused or buffering.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is null until setTimeText first looks it up; a tick before that does
            // nothing.
            if (timeCurrentView != null)
            {
                if (progressBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /*
     * Used to update the current time display.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // seekBar is looked up only by resetProgress and is cleared in onStop. Without it,
                // only the time text is updated below.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop reschedules itself only while playing, so a pause or stop ends it.
                    // updatePlayerControls starts it again.
                    if (audioService.isPlaying())
                    {
                        // Repeat every second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Repeat every second.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "Ann", no album, year
     * "1999", on a URL item with uri U, gives "Song (Ann, 1999) U", which is then placed in the
     * listening_to string. An item with no title uses its uri alone. A null item, or one with
     * neither, gives "", which callers replace with the station name.
     */
    private String formatTrackTitle(AudioItem item)
    {
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present go into the brackets, comma-separated in the
                // order artist, album, year. With none of them, no brackets are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUrl())
                {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                track = title;
            }
            else
            {
                // With no title, the URL alone is used. If the URL is empty as well, the
                // empty text is returned unwrapped.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    track = item.uri;
            }
        }
        return track.length() > 0 ? getString(R.string.listening_to, track) : track;
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. The request is
     * stored first so a permission result can resume it. Without WRITE_EXTERNAL_STORAGE it asks
     * through a yes/no dialog when a rationale is due, or through the system prompt otherwise, and
     * onRequestPermissionsResult finishes the work. With the permission it starts
     * SetRingtoneService at once and clears the pending request.
     */
    private void setTrackAsSound(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Any other button is treated like a decline.
                        switch (i)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored code, so onRequestPermissionsResult sees the
                                // same 1, 2 or 3 that started the request.
                                ActivityCompat.requestPermissions(Radio24806.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
        // accepts. Any other code does nothing.
        switch (requestCode)
        {
            case 1:
                startSetRingtoneService(index, 1);
                break;
            case 2:
                startSetRingtoneService(index, 2);
                break;
            case 3:
                startSetRingtoneService(index, 4);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks Radio24806_PlaylistManager to load the saved playlist file, passing maxAge in
     * milliseconds (86400000 is 24 × 60 × 60 × 1000, one day). The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * page expand the list again.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.action.LOAD", null, this, Radio24806_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24806_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * the tag and fallback callbacks (Radio24806TrackInfoListener, Radio24806ShowInfoRunnable).
     */
    static void clearTrackInfo(Radio24806 radio)
    {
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
    static void refreshTrackInfoFields(Radio24806 radio)
    {
        if (radio.trackInfoArtist == null)
        {
            radio.trackInfoArtist = "";
        }
        if (radio.trackInfoAlbum == null)
        {
            radio.trackInfoAlbum = "";
        }
        if (radio.trackInfoYear == null)
        {
            radio.trackInfoYear = "";
        }
    }

    /**
     * Puts the title into a track-info dialog that is already showing. Its other sections are
     * filled by onPrepareDialog when showDialog follows.
     */
    static void updateTrackInfoViews(Radio24806 radio)
    {
        if (radio.showingTrackInfo && radio.trackInfoView != null)
        {
            TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                textView.setText(radio.trackInfoTitle);
            }
        }
    }

    /**
     * Final step of a fetch. The task fields are cleared at once on the caller's thread, so
     * onSaveInstanceState and onDestroy no longer see a pending fetch. The dialog work is posted
     * to the main-thread handler. There, progress dialog 3 is removed, setTrackInfo fills the
     * fields, and showDialog(2) lets onPrepareDialog draw them with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the page's list and to the service's list, which may be the same object.
     * It then stores the enum name under PLAYLIST_MODE in the player preferences with a
     * synchronous commit. The options menu passes a null message, so no toast shows; the shuffle
     * indicator passes one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the
     * preference key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. A reference comparison with TrackInfo2.empty()
     * separates no status from a real result. With a song title "Tune", trackInfoTitle becomes the
     * item title, two line separators, then "Tune". The status block lists online or offline (by
     * status != 0), current and unique listeners, peak, max and bitrate, one per line. Artist,
     * album and year are emptied in every case, so their rows hide.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both yes and no and tells them apart by the button constant it receives.
     * Cancelling with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only while the service is active on this page's own list. While
     * another playlist plays, this page shows play.
     */
    private void updatePlayPauseButtons(boolean isActive)
    {
        final boolean visible = isActive && isOwnPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service or with an empty argument. Otherwise it checks that the path
     * getCachePath gives for the argument exists on disk; CacheSyncTask passes the cache item's
     * fileName.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getCachePath(url)).exists();
    }

    /**
     * True when url is non-null and differs from lastBadHtml. onPrepareDialog fetches a stream's
     * status only then.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when a sound needs system-settings write access that canWriteSettings denies. After the
     * user agrees, the system screen opens for this package with request code 50, and
     * onActivityResult checks access again and resumes the stored request. Declining or cancelling
     * clears the request.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist existing = audioService.getPlaylist();
            if (existing != null)
            {
                Playlist.ensureLoaded();
                // When the service already holds a list equal to this page's, no index search is
                // needed and only the playback state is copied.
                if (!existing.equals(playlist))
                {
                    // A service list with other content is left alone, so another page's playback
                    // keeps its list.
                    if (!existing.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's index is kept only if its item still is the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // uri: if the service plays uri U and the new list has U at position 4, index
                    // becomes 4. With no current item, index is -1, isValidIndex rejects it, and
                    // the new list keeps its own index.
                    int index = existing.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive it from the theme: the icon color for the toolbar_theme primary
     * color becomes accentColor, and if that attribute is unset the previous accentColor stays.
     * toolbarAccentColor is then derived from the primary color and accentColor. accentColor tints
     * the play, pause and stop icons and colors the title and time texts.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, themeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        toolbarAccentColor = accentColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, themeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null)
            statusView.setTextColor(accentColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Final step of setting a sound. Checks run in order: external storage mounted, a playlist, a
     * valid index, not a live stream, and for a ringtone (type 1) a phone radio. Each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the type, and its result comes back to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Marks the index in the page's list first, so the row highlight follows even without a
     * service. Playback starts only when the adapter has an item there and the service exists. The
     * page's list is handed over, a play intent carries the index, and trackTitleView is cleared:
     * updatePlayerControls sets the title only while that view is null, so it will read the new
     * now-playing text.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // Without a live connection the same intent is also bound; onServiceConnected then
            // updates the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for the toasts. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int title;
        switch (type)
        {
            case 1:
                title = R.string.ringtone;
                break;
            case 2:
                title = R.string.notification_sound;
                break;
            case 4:
                title = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(title);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through Radio24806_PlaylistManager. An empty
     * playlist with this page's id, modes and owner class is stored as the manager's current
     * playlist before the EXPAND intent goes out. The intent names the four resource arrays and
     * the file to save to. The result arrives as PLAYLIST_EXPANDED, where the manager's current
     * playlist is read back, and the refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio24806_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24806/radio_playlist_249763_137436_24806";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio24806_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24806_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24806_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24806_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24806_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24806_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use, and
     * scrolls to the "listIndex" row saved by saveListPosition. After onServiceConnected, it is
     * the second place where a pending automatic start can happen, once both a playlist and a
     * service exist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24806));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isEquivalent = playlist.isSameAs(audioService.getPlaylist());
                // This parses as isStopped() || (isPaused() && !isEquivalent). An automatic start
                // happens only while the service is stopped, or while it is paused on some other
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isEquivalent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending track and no autoPlayFirst, nothing more happens and
                // autoPlayFirst keeps its value.
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean isEquivalent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isEquivalent)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named shared file, unlike the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the page's list, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the playback state name and the current index. It is called in onPause and
     * before a refresh, so refreshPlaylistView can scroll back.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list has the same content as this page's. Controls and
     * broadcasts are ignored otherwise, so another page's playback does not drive this one.
     */
    private boolean isOwnPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible, whatever phase the blink was in.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (M) there is no Settings.System.canWrite check, so access counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Without a phone radio (PHONE_TYPE_NONE) the ringtone entry is hidden and the ringtone type
     * is refused. A missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action into its progress view. Before the options menu exists there is
     * no item, so the request is kept in progressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also drops any deferred request, so a later onCreateOptionsMenu does not show progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Runs only while the service plays this page's list. The title is set only when
     * trackTitleView is null (after onStop or playTrack), so the now-playing text is not reread on
     * every call. The position is shown and the one-second progress loop restarted; removing
     * pending callbacks first keeps just one loop running.
     */
    private void updatePlayerControls()
    {
        if (audioService != null && isOwnPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent. The manager writes Radio24806_playlist.json and answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.action.SAVE", null, this,
                Radio24806_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24806_playlist.json");
        Radio24806_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index gives an empty menu, and the ringtone
     * entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio24806_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
     * granted and a request is pending, setTrackAsSound resumes it and may still ask for storage
     * permission. If access is still missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    setTrackAsSound(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the page's list to the service, replacing whatever it held, and starts
            // the list's current index, or 0 without a list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous moves playback. Otherwise only the
            // selection in the page's list moves and the rows redraw; nothing starts playing.
            if (isOwnPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // As with previous: the service moves when it plays this list; otherwise only the
            // list's selection advances, as a manual step.
            if (isOwnPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing list or mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
     * Dispatches on the menu item's group id, and the item id is the track index. Most paths
     * return true; an item id of -1 and unknown groups go to super. Group 6 falls through to the
     * last branch, which starts the track info fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6)
        {
            Intent intent = null;
            boolean changed = false;
            menuGroups:
            switch (groupId)
            {
                // Sound groups 1 to 3 need write-settings access first. With it, setTrackAsSound
                // continues at once; without it, requestWriteSettings asks and keeps the request.
                // A disabled group breaks out and is still reported handled.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        // The share text is formatTrackTitle's result, or the listening_to text
                        // around the station name when that result is empty.
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                String text = formatTrackTitle(selectedItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, StationNames.getName(this, shareTitleId)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    // Groups 11 to 19 are the cache and player actions. A plain break leaves this
                    // inner switch and reaches the analytics calls below; break menuGroups leaves
                    // the outer switch and returns true without them.
                    switch (groupId)
                    {
                        case 11:
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                // Group 11 downloads a track and plays it when done. Only
                                // downloadable items that are not live streams qualify.
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                                {
                                    // Fresh request codes from IdGenerator.next() keep the play
                                    // and load PendingIntents apart from others with equal
                                    // intents, which would otherwise be reused with their old
                                    // extras.
                                    int requestCode = IdGenerator.next();
                                    String title = selectedItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                                    if (playlist != null)
                                    {
                                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24806_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                    {
                                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio24806_PlaylistManager.createLoadIntent(this, "Radio24806_playlist.json");
                                    // The load intent gets its own fresh request code as well.
                                    playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playPendingIntent != null)
                                    {
                                        // With the cache service bound, the download goes through
                                        // it with the play PendingIntent. Otherwise a DOWNLOAD
                                        // intent starts the service carrying the same
                                        // PendingIntent as AUTOPLAY_INTENT.
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    // Reached only when PendingIntent.getService returned null.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 12:
                            // Group 12 downloads without playing, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(selectedItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 13:
                            // Group 13 cancels a download and needs the bound cache service.
                            if (playlist != null && audioCacheService != null)
                            {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null)
                                {
                                    audioCacheService.cancelDownload(selectedItem.uri);
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 14:
                        // Groups 14 and 15 both play the track.
                        case 15:
                            playTrack(itemId);
                            break;
                        case 16:
                            // Groups 16 and 17 pause or stop, but only when the track is the
                            // current one of the list the service plays.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break menuGroups;
                        case 18:
                            // Group 18 resets a track's progress. The current playing track also
                            // rewinds the player; any other track only has its cached progress set
                            // to 0. The rows redraw when something changed.
                            if (audioService != null && playlist != null)
                            {
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.resetPosition();
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        case 19:
                            // Group 19 deletes the cached file, through the bound service or
                            // through a DELETE intent.
                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.deleteCache(selectedItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", selectedItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        }
        else if (playlist != null)
        {
            // Showing dialog 3 triggers onPrepareDialog, which reads gettingTrackInfoItem and
            // starts the fetch.
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null)
            {
                selectedItem.type.isLiveStream();
                gettingTrackInfoItem = selectedItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24806_activity_title);
        // The ViewStub in the main layout becomes the radio_controls bar; a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // Restores the dialog texts, the pending fetch and the refresh flags. A pending fetch item
        // means dialog 3 must come back, so restoringTrackInfo is set.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not auto-play again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // With the manager idle, an expandable list is loaded from its saved file with a maximum
        // age of one day, or 0 while a track info dialog is showing or being restored. Otherwise
        // the list is built at once from the four resource arrays and bound. With the manager
        // busy, the list arrives by broadcast, and the flags are recomputed only on first creation
        // because a restored state already holds them.
        if (!Radio24806_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24806_track_types, R.array.Radio24806_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Uses the same playlist id as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24806/radio_playlist_249763_137436_24806";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio24806_track_files,
                        R.array.Radio24806_track_titles, R.array.Radio24806_track_descriptions, R.array.Radio24806_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio24806_track_types, R.array.Radio24806_track_files);
            }
            // An expansion already running shows its progress, which PLAYLIST_EXPANDED or an ERROR
            // broadcast later stops.
            if (Radio24806_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // With -1, applyToolbarTheme takes colors from the theme until onToolbarSwatchReady
        // supplies a real one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog, and
     * closing it with OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate "getting
     * track info" progress. Cancelling it cancels the running fetch, forgets the item and removes
     * the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When shown, the share item is pinned to the action bar with the share icon. The refresh item
     * stays only while refreshNeeded, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and forgotten here; the service bindings were already
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // With a track in the service, the text is the now-playing text (unless it is
                // no_track) plus the URL for URL items. Without one, the list's current track is
                // formatted. An empty result becomes listening_to around the station name.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = formatTrackTitle(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, shareTitleId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so after the mode change the item also goes
            // to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the page leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    // Shows or hides a heading, separator line and text of the track info dialog.
    private static void showInfoRow(View heading, View line, TextView text, String value)
    {
        if (value != null && value.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows track_has_no_title instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoRow(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showInfoRow(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showInfoRow(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showInfoRow(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showInfoRow(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
                // The scroll restore is posted, so it runs after the dialog's text has been laid
                // out.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null)
                {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 is prepared each time it is shown, and each time starts one fetch for
            // gettingTrackInfoItem. With no item, the progress dialog closes with a toast.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // A stream URL already remembered in lastBadHtml skips the network and shows the
                // dialog at once with empty status.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        // The stream's status goes to showTrackInfo; a page that is no status
                        // page is remembered in lastBadHtml.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio24806DownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // Result handler for file tracks. It clears the task fields on the calling thread,
                // then on the main thread fills the fields from the tags. It falls back to the
                // item title when the tag title is empty and to blank texts when info is null.
                TrackInfoListener fileInfoListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened inside the playlist folder when it has one: folder "music" and
                // uri "a.mp3" give "music/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is still shown, with empty
                        // info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is passed to HttpInfoTask by its URL.
                HttpInfoTask fileTask = new HttpInfoTask(fileInfoListener);
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // Nothing to fetch: the progress dialog closes with unable_to_get_track_info
            // (Radio24806ErrorRunnable).
            if (handler != null)
            {
                handler.post(new Radio24806ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission asked by setTrackAsSound. A grant (PERMISSION_GRANTED is 0)
     * for code 1, 2 or 3 starts SetRingtoneService with sound type 1, 2 or 4 and the stored index.
     * The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed. A status of EXPANDED
     * expands again, SAVED reloads the file with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio24806_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each field read back in onCreate is written here under the same key. The scroll offset is
     * read live from the dialog's scroll view, so the reopened dialog lands at the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Saved only while the dialog shows; otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds the player with the START action unless a binding exists or is pending. The
        // controls update once the connection arrives.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The page also binds the audio cache, whose connection merges its cache file.
        if (!cacheBound)
        {
            // bindService's result is kept, so a failed bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per visible period; onStop unregisters it and nulls the
        // field so this runs again. The audio receiver hears state, now-playing text, position,
        // track change and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Redraws the controls from whatever service is held so far; the connection callback
        // repeats this.
        updatePlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the sync task, unbinds both services, unregisters all three receivers and drops the cached
     * title and seek bar views. The progress loop, the blink and the refresh progress all stop,
     * leaving the time visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio24806_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (playlistTask != null)
        {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        // Unbinding covers both a live and a pending binding, and both flags reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on next use. A null trackTitleView also makes
        // updatePlayerControls reread the now-playing text.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls bar keeps its color; a foreground
     * of -1 makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Page layout audio_main; onCreate looks up the recycler, the controls stub and the ad
     * container in it.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded list replaces the page's list, is matched
     * to the service's current track and is bound to the view. A load that found nothing starts an
     * expansion, and an expansion error stops the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the list is replaced: the service gets the new list only if it
                // had none or held the page's list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                // A loaded playlist keeps the current list's repeat mode and the shuffle mode from
                // getShuffleMode, whatever was saved in it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio24806_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is matched into the new list, the rows redraw,
                    // and the loaded list is written back to the file.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerControls();
                    // A paused service on this list restarts the blinking time.
                    if (audioService != null && isOwnPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio24806_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress view stops even when the manager had no list to hand back.
                stopRefreshProgress();
                return;
            }
            // Only ERROR reaches this branch. The STATUS extra must name a PlaylistStatus, since
            // valueOf throws for any other string. Only ERROR_EXPANDING has an effect here: it
            // stops the progress view.
            if (!"com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app249763.Radio24806.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's local broadcasts in this page's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another page's playlist are dropped.
            if (!isOwnPlaylistActive())
            {
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the time at zero.
                // Stopped clears the progress and, unless it already reads no_track, the title.
                // Playing restarts the progress loop, and Paused starts the blink. The rows redraw
                // after every state change. The STATE extra must be a PlaybackState name, since
                // valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped and the
                // title shows something other than no_track, new text is blanked so the stopped
                // page stays clear.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; other actions, such as TRACK_CHANGED,
                // change nothing here.
                String message = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose list and services the task reads; doInBackground dereferences it, so it
         * must be set before execute.
         */
        Radio24806 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Storage and download policy are read once per run.
                boolean storageReady = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // With a service, the run also sets the current track's PLAYING, STREAMING or
                    // PAUSED state and clears stale ones. Without a service, only file
                    // availability is checked.
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // A track counts as current only while the service plays this list.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item marked available whose file is gone, or whose storage is
                                // not ready, is marked unavailable. A DOWNLOADED item not yet
                                // available becomes available if its file exists, or otherwise
                                // goes back to NONE.
                                if (cacheItem.available)
                                {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start here when policy allows and the item is
                                // downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrentItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the track as it is.
                            if (isActive && isCurrentItem)
                            {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the availability checks run, and continue skips items
                    // that need no change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available)
                                {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setAvailable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result tells whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows redraw only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
