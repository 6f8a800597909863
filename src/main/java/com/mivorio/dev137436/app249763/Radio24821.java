/*
 * Runs a radio-station screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService, while a second
 * bound AudioCacheService handles downloads and cached files. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so the service
 * references and receivers only matter between those two calls. Playback state comes back through
 * AudioServiceReceiver, and loaded or expanded playlists come back through PlaylistManagerReceiver
 * from Radio24821_PlaylistManager. A track-info lookup runs behind a progress dialog and ends in a
 * detail dialog whose fields survive a restart through the saved instance state. Ringtone,
 * notification and alarm actions pass through the write-settings screen and the storage permission
 * before reaching SetRingtoneService.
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
 * The adapter reports row clicks and context-menu creation back to this activity through the two
 * PlaylistAdapter listener interfaces. View clicks on the player controls come in through onClick.
 */
public class Radio24821 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Only used by analyticsEventName, which lowercases it and appends a suffix, giving
     * "radio_event".
     */
    private static final String STATION_NAME = "Radio";
    /**
     * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the list
     * position in the item id, and onContextItemSelected switches on the group and reads the
     * position back. The ringtone, notification and alarm values are also passed as
     * runtime-permission request codes, so onRequestPermissionsResult can tell which sound type a
     * grant belongs to. Any other code falls through to the base class.
     */
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_DELETE = 19;
    /**
     * SharedPreferences keys written by savePosition into this activity's own preferences file.
     * LIST_INDEX_KEY is read back by refreshPlaylistList to restore the list's scroll position.
     */
    private static final String STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending set-as request.
     */
    private static final int REQUEST_CONTINUE_INSTALL = 0x32;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. This is the maximum age sent with a playlist
     * LOAD request. onCreate sends 0 instead when a track-info dialog is open or being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism. The progress
     * dialog covers a running lookup, and the track-info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The list shown on screen. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED/PLAYLIST_EXPANDED broadcast supplies it, so every use checks for null.
     * onServiceConnected may swap it for the service's own object when both are the same list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Between a first onStart and the
     * connection it is null, so every caller checks it before sending intents.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheLoader serviceSession;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retained;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop so a background pass does not keep touching the activity
     * after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding means bindService has been called; serviceBound means the connection has
     * arrived. onStart binds only when both are false, so a rapid second start cannot bind twice.
     * onStop unbinds when either is set, because a binding in progress is already registered with
     * the framework.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed in onStart from the stored player-type preference.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu leaves
     * them out and onContextItemSelected ignores them. Sharing is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareItem = true;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. audioService may still come out null,
            // and every step below checks for that.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceReference.get();
            serviceBound = true;

            // Runs first, so the bar shows whatever the service was already playing before this
            // activity bound to it.
            refreshNowPlaying();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            // Syncing needs both lists. If the local playlist is still loading, the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler makes the service hand-over instead.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                // An empty service playlist gets the local one; otherwise the
                // service's copy replaces the local one when it is the same list.
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSameAs(p))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index and state changes made by the service appear in the list without
                        // copying. The adapter is pointed at the same object.
                        playlist = p;
                        // Every hand-over to the service in this class sets the same player type,
                        // 3, and turns auto-play off before any play intent is sent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    // The service had no list or an empty one, so it is given the local list. A
                    // non-empty service list that is a different playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start a track that was requested before the service was bound.
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, with -1
                    // meaning none. It is reset after one use so a later reconnect does not start
                    // the track again. refreshPlaylistList consumes the same request if the
                    // playlist arrives after the connection.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // autoPlayPending has no track number, so playback starts at index 0.
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes. audioService keeps its reference, and onStart will not rebind
            // while serviceBinding is still set.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Second binding, to the download/cache service. Its flags follow the same bound/binding
     * scheme as serviceConnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceReference.get();
            cacheBound = true;

            // changeCache is called before loadAndMerge, so the station's own cache file is merged
            // after the switch to the shared audio_cache.dat.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24821_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceSession = null;
        }
    };

    private TextView trackTitleView;
    /**
     * Each tick shows or hides the elapsed-time view and then flips blinkVisible, so alternate
     * ticks hide and show it. startBlinking runs it while paused, and stopBlinking forces the view
     * back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blink time when paused
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Self-rescheduling 1000 ms loop that mirrors the service's position into the seek bar, if one
     * was found, and the time text. It reposts itself only while the service reports isPlaying, so
     * it ends by itself after a pause or stop. A position of -1 means the service has none, and
     * the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again in onCreate.
     * The stop handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is kept in fields rather than in the dialog, so
     * onPrepareDialog can fill a rebuilt dialog and onSaveInstanceState can save it across a
     * restart. An empty string hides the matching section.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * A set-as request waiting on a permission prompt or the write-settings screen: the sound type
     * (a CONTEXT_MENU_* value) and the list position. -1 means nothing is pending. Each decline,
     * cancel or result path resets both fields.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Track index to start once both the playlist and the service are available, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Track whose info the progress dialog is fetching. onPrepareDialog(DIALOG_PROGRESS) reads it,
     * so it must be set before showDialog. It is saved as "GettingTrackInfo" so a restart can
     * reopen the lookup.
     */
    AudioItem pendingTrack;
    /**
     * isNewHtml compares a stream URL with this value; when they are equal, the status lookup is
     * skipped and empty info is shown. Declared volatile, so a write from another thread is seen
     * by the main thread. It is saved as "LastBad7Html".
     */
    volatile String lastHtml;
    private int toolbarColor;
    /**
     * Both foreground colours start at a fixed default until applyToolbarColors replaces them.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackInfoTask pendingTask;
    private boolean autoPlayPending;
    /**
     * Set when the refresh progress should start but the menu item does not exist yet.
     * onCreateOptionsMenu picks it up and calls updateRefreshItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across restarts.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * String resource for the station name from StationNames, resolved once in onCreate. The share
     * actions fall back to it when there is no now-playing text.
     */
    int artResId = -1;

    /**
     * Kept and reused, so quick successive messages from showToast replace the one on screen
     * instead of queuing.
     */
    private Toast toast = null;
    /**
     * Created with the no-argument constructor on the thread that builds the activity. Runnables
     * posted to it therefore run on that thread's looper, which lets showTrackInfo be called from
     * lookup callbacks.
     */
    private final Handler handler = new Handler();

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

    /**
     * Formats "title (artist, album, year)", leaving out empty parts, then appends the URI for URL
     * items and wraps the result in the listening_to string. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". An item with no title but a URI uses
     * the URI alone, and a null item, or one with neither, gives "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present. With album "B" alone the title becomes "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.isUrl())
                    title = (title.length() > 0 ? title + " " : title) + item.uri;

                text = title;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }

        // The text is wrapped in the listening_to string; an empty text gives an empty result.
        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    /**
     * Builds the per-row menu. Each entry carries the action as its group id and the row as its
     * item id, so onContextItemSelected needs no other state. An invalid position or a missing
     * playlist adds nothing, and a null item gets a generic header but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony: hasPhoneService is false only when a
            // TelephonyManager exists and reports PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem itemSelected)
    {
        // The position is read from the item id. Items with id -1 are not treated as rows and go
        // to the base class.
        final int position = itemSelected.getItemId();

        if (position == -1)
            return super.onContextItemSelected(itemSelected);

        Intent intent;

        switch (itemSelected.getGroupId())
        {
            // When settings are writable (always below API 23), the request goes straight to
            // requestSetAs, which then checks the storage permission. Otherwise the write-settings
            // prompt opens, and onActivityResult resumes the same request with the values kept in
            // pendingType and pendingPosition.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestSetAs(CONTEXT_MENU_RINGTONE, position);
                    else
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestSetAs(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestSetAs(CONTEXT_MENU_ALARM_SOUND, position);
                    else
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, position);
                }
                break;

            // Shares the row's formatted text as plain text, falling back to "listening to" plus
            // the station name when the item gives no text. A missing playlist or item shows an
            // error toast instead.
            case CONTEXT_MENU_SHARE:
                if (shareAllowed)
                {
                    AudioItem item = null;

                    if (playlist != null)
                    {
                        item = playlist.getItem(position);

                        if (item != null)
                        {
                            String text = buildNowPlayingText(item);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, artResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            intent = null;

                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        intent = null;

                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads the row's file and asks for it to be played afterwards. The play intent
            // carries the row index, player type, playlist id, manager prefix, title and a pending
            // LOAD intent for the saved playlist file. The service can then find the track again
            // even if this activity is gone by the time the download ends.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, getService would otherwise return an existing matching
                            // PendingIntent with its old extras, e.g. an earlier row's
                            // TRACK_INDEX.
                            final int playRequestCode = IdGenerator.next();
                            String title = item.title;

                            // Plays the track once the download has finished.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio24821_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);

                            Intent loadIntent = Radio24821_PlaylistManager.createLoadIntent(this, "Radio24821_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                            if (pendingPlayIntent != null)
                            {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent starts it with AUTOPLAY true and the pending
                                // play intent attached.
                                if (audioCacheService != null)
                                    audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                                else
                                {
                                    intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Same checks and the same bound/unbound split as above, but without a play request,
            // and the intent path sends AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_ONLY:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(item.uri);
                            else
                            {
                                intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Deletes the row's cached file, directly when the cache service is bound and
            // otherwise through a DELETE intent to it.
            case CONTEXT_MENU_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", item.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
            {
                // Only stop the audio service if this is the same playlist and track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // Auto-play is turned off before the stop intent is sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets the stored progress of the row's URI to 0 in the cache service. The service's
            // live position is also reset, but only when the row is the current track of the
            // service's playlist. The list is redrawn only when something was reset.
            case CONTEXT_MENU_REWIND:
            {
                if (audioService != null && playlist != null)
                {
                    boolean save = false;

                    // Only rewind the audio service if this is the same playlist and track.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);

                        save = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        save = true;
                    }

                    if (save)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_MENU_PAUSE:
            {
                // Only pause the audio service if this is the same playlist and track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Both groups start playback through playTrack; nothing distinguishes streaming from
            // playing here.
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
            {
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Only records the item and opens the progress dialog.
            // onPrepareDialog(DIALOG_PROGRESS) starts the actual lookup from pendingTrack, so the
            // order of these two steps matters.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        item.type.isLiveStream();

                        pendingTrack = item;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(itemSelected);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio24821_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Dispatches the control-bar buttons by view id. Play hands the local playlist to the service
     * and starts it at the current index, or at 0 without a playlist. Pause and stop just forward
     * intents, and all three do nothing while the service is unbound.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves, and the list redraws
                // without starting playback.
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Same split as previous: the service advances when it holds this playlist, and
                // otherwise the local index moves in MANUAL advance mode.
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other value
                // becomes SEQUENTIAL. The state is then stored and shown as a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows the new state as a toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * restores the scroll position saved by savePosition and consumes any pending auto-play. That
     * needs both the playlist and the service; otherwise the request waits for onServiceConnected.
     */
    private void refreshPlaylistList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Create
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist, R.layout.audio_list_row_radio24821));
        }
        else
        {
            // Update
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences uses a file private to this activity, separate from the shared file used
        // by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // The track starts if the service is stopped, or paused on a different playlist. A
            // service that is playing, or paused on this same list, is left alone. Either way the
            // request is consumed, e.g. autoPlayTrack 2 with the service paused on this list
            // resets to -1 without playing.
            if (autoPlayTrack >= 0)
            {
                Playlist p = audioService.getPlaylist();
                boolean isMatch = playlist.isSameAs(p);

                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    // A different playlist is paused in the service.
                    if (!isMatch)
                    {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist p = audioService.getPlaylist();
                boolean isMatch = playlist.isSameAs(p);

                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    // A different playlist is paused in the service.
                    if (!isMatch)
                    {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets a row as ringtone, notification or alarm sound, once storage writing is permitted. The
     * request is parked in pendingType and pendingPosition. Without the permission, a rationale
     * dialog is shown first when the platform asks for one, and then the permission is requested
     * with the sound type as request code. With the permission, the sound is set at once and the
     * parked request is cleared.
     */
    private void requestSetAs(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType holds the same value as type here, so
                                // onRequestPermissionsResult receives the sound type as its
                                // request code.
                                ActivityCompat.requestPermissions(Radio24821.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling is like declining
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Maps the menu constant to the matching RingtoneManager type; any other value does
            // nothing.
            switch (type)
            {
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.action.LOAD",
                null, this, Radio24821_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24821_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private static String analyticsEventName()
    {
        return STATION_NAME.toLowerCase() + "_event";
    }

    /**
     * The framework calls this once per id and keeps the dialog until removeDialog. That is why
     * showTrackInfo and removeTrackInfoDialog remove the dialogs: the next showDialog then
     * rebuilds them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // A fresh view for each built dialog; it is stored so onPrepareDialog and
                // onSaveInstanceState work on the views actually shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Dismissing by OK or by cancel clears the flag, so a later save
                                // does not restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                // Cancelling while a lookup runs stops the task and forgets the track, so a new
                // request starts from scratch. The dialog is also removed so it is rebuilt next
                // time. With no task running, the cancel only closes the dialog.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            // Let the user try again
                            pendingTrack = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including after a restart. It fills the dialog from the trackInfo*
     * fields or starts the lookup behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The views are filled only while showingTrackInfo is set, so showTrackInfo sets
                // it before calling showDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View artistHeading, artistLine, albumHeading, albumLine,
                            yearHeading, yearLine, shoutcastHeading, shoutcastLine, descriptionHeading, descriptionLine;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // The title is always shown, with a fallback text when there is none.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, status, description) has a
                    // heading, a separator line and a text. All three are VISIBLE when the field
                    // is non-empty and GONE otherwise, so null and "" both hide the section.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, same show/hide rule.
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, same show/hide rule.
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream status section; it is filled only by showTrackInfo for live streams.
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section. It is the only one that restores a scroll offset,
                    // because it is the one that can run long.
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The restore is posted because ScrollView.scrollTo clamps to the
                            // child's current size, which is still zero before the first layout
                            // pass.
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                if (pendingTrack != null)
                {
                    final AudioItem item = pendingTrack;

                    // Live streams ask the stream for its status, but only when the URL differs
                    // from lastHtml. For a URL equal to lastHtml, an empty info is shown straight
                    // away without a request.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingTrack = item;

                            // The stream's status goes to showTrackInfo; a page that is no
                            // status page is remembered in lastHtml (Radio24821DownloadListener).
                            StreamInfoTask.DownloadListener2 callback = new Radio24821DownloadListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(callback);

                            pendingTask = task;

                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;

                        // The file's tags (artist, album, year) fill the dialog (Radio24821TrackInfoListener).
                        final TrackInfoListener callback = new Radio24821TrackInfoListener(this, item);

                        // Files in the app's assets are read through an AssetFileDescriptor by
                        // AssetInfoTask. Any other URI goes to HttpInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            pendingTask = task;

                            try
                            {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed, e.g. folder "radio" and
                                // uri "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    assetPath = folder + "/" + assetPath;

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup is dropped and the
                                // title-only info is shown. Both steps are posted, so the progress
                                // dialog is removed after onPrepareDialog has returned rather than
                                // while the framework is still preparing it.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HttpInfoTask task = new HttpInfoTask(callback);

                            pendingTask = task;

                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending track, for instance after a restore where the fetch had
                    // already ended, the progress dialog is taken down straight away, with
                    // unable_to_get_track_info (Radio24821ErrorRunnable).
                    if (handler != null)
                    {
                        handler.post(new Radio24821ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The lookup is over, so the running task and the track are dropped, as showTrackInfo does; a
     * saved state then does not restart it. Used by Radio24821TrackInfoListener and Radio24821ShowInfoRunnable.
     */
    void cancelDialog()
    {
        pendingTask = null;
        pendingTrack = null;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides, and the dialog opens scrolled to the top.
     */
    void setTrackInfoFields()
    {
        if (trackInfoArtist == null)
            trackInfoArtist = "";

        if (trackInfoAlbum == null)
            trackInfoAlbum = "";

        if (trackInfoYear == null)
            trackInfoYear = "";

        trackInfoScrollY = 0;
    }

    /**
     * Drops the track-info dialog, so the showDialog that follows builds it anew.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True only for a non-null URL that differs from lastHtml. A null URL gives false, and a null
     * lastHtml with any non-null URL gives true.
     */
    private boolean isNewHtml(String url)
    {
        boolean isNew = false;

        if (url != null)
        {
            if (!url.equals(lastHtml))
                isNew = true;
        }

        return isNew;
    }

    /**
     * Ends a lookup. The pending task and track are cleared at once, so a state save now no longer
     * restarts them. The UI work is posted to the handler so callers off the main thread can use
     * it. The progress dialog is removed, the fields are filled, and the detail dialog opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";

                    // Without real info only the item's title is shown. With info, the song title
                    // goes below the item title after a blank line, e.g. "Station", "", "Song".
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = "";

                        if (info.getSongTitle().length() > 0)
                        {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                            title = item.title;

                        trackInfoTitle = title;

                        // Five lines: online or offline (online when status is non-zero), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        // Each line comes from a format resource.
                        shoutcast = getString((info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Streams have no tags, so artist, album and year are blanked, which hides
                    // their sections. The description comes from the playlist item and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, and reads the
     * auto-play request from a fresh launch. It then gets a playlist: from the manager for
     * expandable playlists, built directly from resources otherwise, and not requested at all
     * while the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24821_activity_title);

        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (playerControlsStub != null)
        {
            // The stub is inflated with the radio control layout.
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id instead of taking the stub's.
            playerControlsStub.setInflatedId(View.NO_ID);

            View inflated = playerControlsStub.inflate();

            // If nothing was inflated the stub is hidden, so no empty space is left.
            if (inflated == null)
                playerControlsStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not already known; updatePlayButtons uses the same
        // lazy lookup.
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

        // The layout must contain R.id.recycler; later methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (artResId == -1)
            artResId = StationNames.getNameResId(this);

        // Whether track info was showing or being fetched before a restart.
        boolean restoringTrackInfo;

        // A saved pending track counts as restoring too, so the playlist request below can use age
        // 0. The progress dialog's onPrepareDialog restarts the lookup from the restored track.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service has connected.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Only on a first creation, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always false after creation; nothing in this method requests a start at track 0.
        autoPlayPending = false;

        // When the manager is already busy, no new request is sent and its result arrives through
        // PlaylistManagerReceiver after onStart registers it.
        if (!Radio24821_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24821_track_types,
                                            R.array.Radio24821_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh item in the menu.
                needRefresh = true;

                // Load the cached playlist in the background
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
                                    PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist.
                builder.id = "Radio24821/radio_playlist_249763_137436_24821";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio24821_track_files,
                                    R.array.Radio24821_track_titles,
                                    R.array.Radio24821_track_descriptions,
                                    R.array.Radio24821_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();

                // A resource-built playlist is ready at once, so the list is filled now; a loaded
                // playlist fills it later in the receiver.
                refreshPlaylistList();
            }
        }
        else
        {
            // After a restart needRefresh and playlistExpandable already come from the saved
            // state, so they are recomputed only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio24821_track_types,
                        R.array.Radio24821_track_files);

                needRefresh = playlistExpandable;
            }

            // While the manager expands, the refresh progress is shown, or deferred until the menu
            // exists.
            if (Radio24821_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the foreground colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives the user-facing name of a RingtoneManager type for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int stringId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Writing system settings needs a special grant from API 23 (M) on; earlier versions report
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * One listener serves both yes and no, and tells them apart by the button constant it
     * receives. The cancel listener covers back-press and touches outside.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen for this
     * package. A yes opens it for a result, and onActivityResult retries the request. A no or a
     * cancel clears the parked request.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                        startActivityForResult(intent, REQUEST_CONTINUE_INSTALL);
                        return;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancelling is like declining
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * null or empty messages are ignored.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The request code is the sound type chosen in requestSetAs. A grant applies to
     * pendingPosition, and a denial just drops the request. Both pending fields are cleared on
     * every path, including codes that belong to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Works out the text/icon colour and an accent colour, then tints the play, pause and stop
     * icons and colours the title and time texts. With -1, the colour is derived from the toolbar
     * theme's primary colour. If that theme attribute is absent, the previous text colour stays.
     * The accent equals the text colour unless a toolbar theme gives a primary colour to base it
     * on.
     */
    private void applyToolbarColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                foregroundColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
                toolbarTextColor = foregroundColor;
            }
        }
        else
        {
            toolbarTextColor = foregroundColor;
        }

        toolbarAccentColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), toolbarTextColor);

        ImageView v = (ImageView)findViewById(R.id.play);

        // SRC_IN replaces the icon's colour with the tint and keeps its shape.
        if (v != null)
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView)findViewById(R.id.pause);

        if (v != null)
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(toolbarTextColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(toolbarTextColor);

        v = (ImageView)findViewById(R.id.stop);

        if (v != null)
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * -1 for rgb means no background colour was found; the controls keep their background and only
     * the foreground colours are updated.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int foregroundColor)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;

            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Guards in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony present for ringtones. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type. Each failed guard ends in a specific toast.
     */
    private void setAsRingtone(final int position, final int type)
    {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Radio24821.this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);

                        Radio24821.this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = ringtoneTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local current index even when no service is available. Playback starts only if the
     * adapter returns an item for the index and the service reference exists. The play intent is
     * also used to bind when the connection is not up.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist, so an index the adapter does
        // not know starts nothing.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes refreshNowPlaying set the title again from the
            // service instead of keeping the old one.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshNowPlaying();
            }
        }
    }

    /**
     * The view is looked up on first use, and again after onStop has dropped it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Updates title, time, progress loop and play/pause buttons from the service, but only when it
     * holds this screen's playlist. The title is set only when trackTitleView is null, which
     * playTrack and onStop arrange. Without a track only the time resets.
     */
    private void refreshNowPlaying()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps exactly one updater chain; without it
                        // every refresh during playback would add another 1 s loop.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Needs the time view; it stops the blinker and forces the time visible, whatever state the
     * last tick left it in.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks the
     * file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Brings the given playlist in line with the one held by the audio service.
    private void syncWithServicePlaylist(Playlist p)
    {
        if (audioService != null && p != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();

                // When the service's list does not match the local one but is the same playlist as
                // p, p takes over the service's current track. When the service holds some other
                // playlist, the method returns here and the service keeps its list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(p))
                        return;

                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only if its item equals the
                    // service's current item. Otherwise the item is looked up in p, first as an
                    // item, then by URI. Example: service index 4 holding a different item while p
                    // has the current item at 2 makes p's index 2.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            currentTrack = p.indexOf(item);

                            if (currentTrack == -1)
                                currentTrack = p.indexOfUri(item.uri);
                        }
                        else
                            currentTrack = -1;
                    }

                    // An index still -1 or out of range leaves p's current index unchanged.
                    if (p.isValidIndex(currentTrack))
                        p.setCurrentIndex(currentTrack);
                }

                p.playbackState = audioService.getState();
            }

            // p becomes the service's playlist even when the service had none.
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Collapses the refresh progress and drops any deferred start, so a later menu rebuild does
     * not show it again.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Starts the refresh progress at once if the menu item exists; otherwise it is remembered for
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while audio plays from this
     * screen's playlist; in every other case, including playback of another list, play shows.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean hideShowPlayPause = false;

        if (playing)
        {
            if (isPlayingPlaylist())
            {
                hideShowPlayPause = true;
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (hideShowPlayPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (hideShowPlayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed entirely.
        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a progress start deferred by
        // updateRefreshItem is applied now that the item exists.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                updateRefreshItem();
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Builds the share text from the service's now-playing text, ignoring the no_track
            // placeholder, and appends the current item's URL for URL items. Without a service
            // track, the local current item is formatted instead. With no text at all, the station
            // name fills in.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, artResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stores the scroll position before expanding, since refreshPlaylistList scrolls back
            // to it when the new list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled)
            return (super.onOptionsItemSelected(item) ? true : false);

        return true;
    }

    /**
     * Shared preferences file holding the repeat and shuffle modes, separate from this activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // A missing playlist or mode reads as OFF.
        return (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    /**
     * Takes the local playlist's mode first, then the service's, then SEQUENTIAL. A playlist with
     * a null mode gives null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, e.g. a single row
     * taller than the list. The playlist's playback state name and current index are stored with
     * it. commit writes synchronously before onPause returns.
     */
    private void savePosition()
    {
        if (this.layoutManager != null)
        {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, pos);

                    if (playlist != null)
                    {
                        String s = playlist.playbackState.name();

                        editor.putString(STATE_KEY, s);
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the manager a new, otherwise empty playlist with the station's id and modes. It then
     * asks it to expand it from the four resource arrays and save the result to the playlist file.
     * The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio24821_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24821/radio_playlist_249763_137436_24821";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist is passed through the manager's static setter before startService, so it is
        // in place when the manager handles the intent.
        Radio24821_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24821_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24821_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24821_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24821_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24821_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Cancels a running lookup and drops the track reference. Saved state has already been written
     * by this point, so a restored activity still restarts the lookup.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves everything the track-info dialogs and title bar need to come back after a restart. The
     * live scroll offset is read only while the detail dialog is showing; otherwise no offset is
     * saved and the restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = (trackInfoView.findViewById(R.id.scrollview));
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Applies the mode to the service and the local playlist and stores it under "REPEAT_MODE". A
     * toast shows only for a non-empty message, so the menu path, which passes null, stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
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
            showToast(message);
    }

    /**
     * Writes the mode into both the local playlist and the service's playlist object and stores it
     * under "PLAYLIST_MODE". When both references point to the same object, as after
     * onServiceConnected, the two writes touch one field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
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
            showToast(message);
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with what the audio service is doing. It returns whether anything changed, and onPostExecute
     * redraws the list only then. The activity field must be set before execute. The pass reads
     * activity fields from a worker thread and checks isCancelled between rows, so onStop's cancel
     * ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio24821 activity;

        @Override
        protected final Object doInBackground(Object[] data)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean queueAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean currentMatchesAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = (currentMatchesAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem citem = activity.audioCacheService.getCacheItem(url);

                                // An entry marked available loses that mark when caching is not
                                // allowed or its file is gone. A DOWNLOADED entry not marked
                                // available gets the mark back if its file exists, or is reset to
                                // NONE otherwise.
                                if (citem.available)
                                {
                                    if (!(cacheAllowed && activity.cacheFileExists(citem.fileName)))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheAllowed && activity.cacheFileExists(citem.fileName))
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState cstate = citem.state;

                                // Queued rows start downloading only when downloads are allowed
                                // and the row is a downloadable file, not a live stream.
                                if (queueAllowed && cstate == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if (cstate == CacheItem.CacheState.PLAYING ||
                                        cstate == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the current track of the service's playlist can be playing.
                                    if (!currentMatchesAudioService || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (currentMatchesAudioService && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only availability is reconciled. Rows whose state
                    // already fits skip via continue, so changed is set only when a record was
                    // updated.
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem citem = activity.audioCacheService.getCacheItem(url);

                                if (citem.available)
                                {
                                    if (cacheAllowed && activity.cacheFileExists(citem.fileName))
                                        continue;

                                    activity.audioCacheService.setAvailable(url, false);
                                }
                                else
                                {
                                    if (citem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cacheAllowed && activity.cacheFileExists(citem.fileName))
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
                AudioCacheService s = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // A cancelled task does not touch the list.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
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
     * Mirrors the audio service's local broadcasts into the controls and the list. Broadcasts are
     * ignored when the service is not on this screen's playlist. Registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state)
                {
                    // Stopped resets the seek bar and time, shows play, stops blinking, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Paused keeps the time on screen but makes it blink.
                    case Paused:
                        updatePlayButtons(false);

                        startBlinking();
                        break;

                    // Preparing shows the new track's text and the pause button, with the time
                    // reset to "0:00".
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the title and time and restarts the one-second
                        // progress loop.
                        refreshNowPlaying();

                        updatePlayButtons(true);

                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A text arriving while the service is stopped is
                // blanked unless the title already reads no_track, matching the Stopped handler.
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            s = "";
                    }
                }

                setTrackTitle(s);
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");

                // Error messages replace the title; a missing message leaves it as it is.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even if the view is missing, so it is still saved and shown again
        // later.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes results from the playlist manager. Loaded and expanded playlists replace the local
     * one, keep the current repeat and shuffle modes, sync with the service and refill the list. A
     * failed load falls back to expanding from resources. Registered only between onStart and
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, because it compares the service's list
                // with the old local one. It is true when the service has no list or holds this
                // one, in which case the service gets the new object below.
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from the old playlist before it is replaced and copied onto
                // the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Radio24821_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistList();

                    // The loaded list goes straight back to the manager to be saved.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshNowPlaying();

                    // A paused service restores the blinking time for the new list.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: rebuild from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded playlist. Saving is left to the manager through
                // SAVE_AFTER_EXPANDING, and the refresh progress is hidden afterwards even when no
                // playlist came back.
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Radio24821_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistList();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");

                if (s != null)
                {
                    // valueOf throws for a STATUS string that is not a PlaylistStatus constant;
                    // only an expanding error changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position and playlist state each time the screen leaves the
        // foreground.
        savePosition();

        retained = false;
    }

    /**
     * Binds the audio service with a START intent and the cache service, then creates and
     * registers the three receivers with LocalBroadcastManager. onStop nulls each receiver, so
     * every start registers fresh ones. refreshNowPlaying uses whatever audioService reference
     * remains. On a first start it is null and the update waits for the connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start so a changed player-type preference is picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio cache is bound too; cacheConnection switches it to the shared cache file.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshNowPlaying();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services and unregisters the receivers. Timers stop and
     * cached views are dropped, so the next start looks them up again and sets the title afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio24821_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also runs while a bind is only in progress, since bindService has already
            // registered the connection.
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Stores the current playlist in the manager's static slot before sending SAVE, so the manager
     * finds it when it handles the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24821.PlaylistManager.action.SAVE", null,
                this, Radio24821_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24821_playlist.json");

        Radio24821_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The write-settings screen gives no useful result code, so the permission is checked again.
     * If it is now granted and a request is parked, requestSetAs resumes it, which may still ask
     * for the storage permission. Otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CONTINUE_INSTALL:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingPosition != -1)
                        requestSetAs(pendingType, pendingPosition);
                }
                else
                {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the stopped state with an expandable playlist, the manager's stored status
     * decides what to ask for. EXPANDED leads to another expansion, SAVED to a load limited to one
     * day, and any other status to nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Radio24821_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework asked for a non-configuration instance; onPause resets the
        // flag.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
