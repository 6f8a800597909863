/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside for downloads and cache state. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * handed to Radio24799_PlaylistManager: it is passed through that class's static current playlist,
 * its work is asked for with started-service intents, and its replies come back as local
 * broadcasts that PlaylistManagerReceiver adopts and syncs into the service. onStart binds both
 * services and registers the three receivers, and onStop undoes all of it. Player state reaches
 * the play/pause buttons, title and time text through AudioServiceReceiver and syncPlaybackUi.
 * Track info runs in steps: a context-menu pick stores pendingTrackItem and shows dialog 3.
 * onPrepareDialog then starts a lookup task, and its result reaches showTrackInfo, which swaps the
 * progress dialog for dialog 2.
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
import android.graphics.Color;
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
 * Passes itself to PlaylistAdapter as the item click listener and the context menu listener, and
 * serves as the OnClickListener for the player buttons wired up in onCreate.
 */
public class Radio24799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The texts for the track-info dialog (id 2). onPrepareDialog hides any section whose text is
     * null or empty. They survive recreation through onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URI whose status page was last rejected. isNewHtml compares against it so the same
     * URI does not trigger another StreamInfoTask. It is saved under the key "LastBad7Html", and
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the tag
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Passed to StationNames.getName to get the station name for the fallback share text. It stays
     * -1 unless something outside the shown assignments changes it.
     */
    int appIconRes = -1;
    private int toolbarColor;
    /**
     * Keeps its initial value until applyToolbarColors replaces it. That happens in onCreate, and
     * again when onToolbarSwatchReady delivers a swatch.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    private static boolean enabledByDefault = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored so the title comes back after recreation, and the Stopped handler compares it with
     * the no_track string.
     */
    private String statusText;
    /**
     * True when showRefreshAction ran before the options menu existed. onCreateOptionsMenu replays
     * the spinner when it sees this flag, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable, because only then can expandPlaylist rebuild the list.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean retainedInstance;
    /**
     * Chooses the playlist source. When true, the playlist comes from the manager service and is
     * saved in onStop and reloaded in onRestart. When false, it is built from resources in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The playlist the adapter shows. It is replaced when the manager broadcasts LOADED or
     * EXPANDED. onServiceConnected replaces it with the service's own instance when the two are
     * the same playlist, so that both sides change one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cleared each time an autoplay request is consumed. When true with no track index, playback
     * starts at track 0.
     */
    private boolean autoPlayPending;
    private CacheLoader pendingPlaylistTask;
    /**
     * Track to start once both the playlist and the service are ready, with -1 meaning none. It is
     * read from the "AutoPlayTrack" extra only on first creation. Whichever of refreshPlaylistView
     * or onServiceConnected first sees both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Set before bindService and cleared on unbind. It stops onStart or playTrack from binding a
     * second time while a connection is still pending, and lets onStop unbind a connection that
     * has not completed yet.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind is never unbound in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the values set here, a row offers only track info
     * and share.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is forced into the toolbar with its icon. When false,
     * onCreateOptionsMenu removes it from the menu entirely.
     */
    private boolean shareIconVisible = true;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * One Toast is created lazily and reused. A new message replaces the text of the one already
     * on screen instead of queuing another toast.
     */
    private Toast toast = null;

    // True while the current time text is hidden by the blinker
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo and the asset-lookup failure path rely on this.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Root of the dialog 2 layout, replaced each time onCreateDialog(2) inflates it.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Description scroll offset. onSaveInstanceState saves it only while dialog 2 is showing.
     * Otherwise the key is absent and onCreate restores it as 0.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched, set before showDialog(3). It is cleared when showTrackInfo
     * runs, when the progress dialog is cancelled, or when the asset cannot be opened. It is saved
     * as a Parcelable so a restored progress dialog can find it again.
     */
    AudioItem pendingTrackItem;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it. After recreation, onCreate
     * passes a maximum age of 0 to loadPlaylist while this or a pending lookup is being restored.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup task. onDestroy and the progress dialog's cancel listener cancel it with
     * interruption, so a late result is not delivered to a torn-down screen.
     */
    TrackInfoTask trackInfoTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background loop stops at the next row check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Request code 1 (ringtone), 2 (notification) or 3 (alarm), with -1 meaning none. It is kept
     * across the trip to the write-settings screen and the runtime permission prompt, and reset
     * after every outcome.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest. setRingtoneFromItem receives it once
     * permission is granted.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run()
        {
            if(currentTimeView != null)
            {
                if(timeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after the visibility change, so the flag always describes the state just
                // applied.
                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // Position as reported by the service. The value -1 is treated as no position.
                    int currentTime = audioService.getPosition();
                    if(currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        // The -1 value still goes to the seek bar, and only the text falls back to
                        // 0:00.
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    // Returns so the branch without a seek bar below cannot schedule a second copy
                    // of this runnable.
                    return;
                }

                int currentTime = audioService.getPosition();
                if(currentTime != -1)
                    setTimeText(TimeFormatter.format(currentTime));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Ignores null and empty messages, so callers can pass an optional message directly.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0 )
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE here means no foreground colour yet, which is the value onCreate passes. Given
     * white, the icon colour is taken from the toolbar_theme attribute's primary colour if that
     * attribute resolves. If it does not resolve, the previous toolbarThemeColor stays. Any other
     * colour is used as is. The result tints the play, pause and stop icons and colours the title
     * and time texts.
     */
    private void applyToolbarColors(int themeColor)
    {
        if(themeColor == Color.WHITE)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0)
            {
                themeColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
                // Only this branch changes toolbarThemeColor in the white case, so without a
                // toolbar theme the earlier value is kept.
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // The accent defaults to the foreground colour itself and is replaced only when a toolbar
        // theme exists to derive it from.
        toolbarAccentColor = toolbarThemeColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), toolbarThemeColor);

        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if(view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(toolbarThemeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(toolbarThemeColor);

        view = (ImageView)findViewById(R.id.stop);
        if(view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Returns true when no TelephonyManager is available. Only a device that reports
     * PHONE_TYPE_NONE counts as lacking telephony, which hides the ringtone entry and blocks
     * ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An initial
     * playlist with this screen's id, current shuffle mode, repeat OFF and owner class is placed
     * in the manager's static slot first. The reply arrives at PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR, and either one hides the refresh spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24799_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist onCreate builds from resources.
        builder.id = "Radio24799/radio_playlist_249763_137436_24799";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Read before any replacement, so the current shuffle mode carries over into the rebuilt
        // list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Placed before startService so the static handoff is already set when the service handles
        // the intent.
        Radio24799_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24799_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24799_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24799_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24799_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24799_playlist.json");
        // Save right away
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps the playlist into it. It
     * then scrolls to the saved row and consumes any autoplay request. Autoplay starts only when
     * the service is stopped, or paused on a different playlist. A service paused on this same
     * playlist is left alone, but the request is still cleared.
     */
    private void refreshPlaylistView()
    {
        PlaylistAdapter playlistAdapter;
        SharedPreferences prefs;
        int index;

        // Returns early with no list view, and any autoplay request stays pending for
        // onServiceConnected.
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24799));
        else
        {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // Row saved by savePlaylistState, defaulting to the top.
            index = prefs.getInt("listIndex", 0);
            if(linearLayoutManager != null)
                linearLayoutManager.scrollToPosition(index);
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean playServiceTrackAlreadyRequested = false;

                playServiceTrackAlreadyRequested = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service paused on this playlist plays nothing,
                // but autoPlayTrack is still reset to -1 below.
                if(audioService.isStopped() || (audioService.isPaused() && !playServiceTrackAlreadyRequested))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean playServiceTrackAlreadyRequested = false;

                playServiceTrackAlreadyRequested = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playServiceTrackAlreadyRequested))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON, passing maxAgePeriod as the allowed age.
     * onCreate passes 86400000, which is 24 hours in the milliseconds the extra's key names, or 0
     * while track info is being restored. The reply arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgePeriod)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.action.LOAD", null, this, Radio24799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24799_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgePeriod);
        startService(intent);
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from this activity's
     * own getPreferences file.
     */
    private SharedPreferences getPlaybackPreferences()
    {
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    /**
     * mode starts as null, so the branch always runs. The order is the activity's playlist, then
     * the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if(mode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            else if(audioService != null)
                return audioService.getShuffleMode();
            else
                // Should default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Updates both the activity's and the service's playlist, which may be the same object after
     * onServiceConnected. It then saves the mode name synchronously with commit and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        Playlist servicePlaylist;

        if(playlist != null)
            playlist.shuffleMode = shuffleMode;

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        prefs = getPlaybackPreferences();
        if(prefs != null)
        {
            editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its setter, not a field write, and the mode name is then
     * saved like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        prefs = getPlaybackPreferences();
        if(prefs != null)
        {
            editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Publishes this playlist through the manager's static slot, then sends SAVE. The
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.action.SAVE", null, this, Radio24799_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24799_playlist.json");
        Radio24799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, the playback state name and the current index.
     * NO_POSITION, as with an empty or unlaid list, is stored as row 0. Nothing is written before
     * a layout manager exists.
     */
    private void savePlaylistState()
    {
        SharedPreferences prefs;
        int firstVisibleItem;

        if(linearLayoutManager != null)
        {
            firstVisibleItem = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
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
     * On returning from the stopped state, only an expandable playlist is refreshed. A manager
     * status of EXPANDED starts a new expansion, SAVED reloads with the 24-hour age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            PlaylistStatus status;

            AdHelper.reset();
            status = Radio24799_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Together with onCreate, carries everything dialog 2, the pending lookup and the refresh
     * spinner need across recreation. The scroll offset is read from the live view only while
     * dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // onCreate reads this same key spelling, so the two must change together.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so the next
     * refreshPlaylistView scrolls back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any lookup and drops the pending item and the service reference before the base
     * teardown, so a late callback finds nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the player with the START action and player type 3 unless a bind is bound or pending,
     * then binds the cache service. Each receiver is registered only when its field is null, and
     * onStop nulls these fields when it unregisters. syncPlaybackUi usually returns early here
     * because binding is asynchronous; onServiceConnected runs it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            Intent intent;

            serviceBinding = true;
            intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        syncPlaybackUi();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
     * saving or expanding. The background task is cancelled, both services are unbound and all
     * receivers are unregistered. View references are dropped and the per-second updates and
     * blinking are stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio24799_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound || serviceBinding)
        {
            // Also runs while a bind is still pending, which releases a connection that never
            // completed.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Don't hold on to potential memory leaks
        trackTitleView = null;
        // trackTitleView is looked up again lazily by setTrackTitle, and seekBar only in the
        // Stopped broadcast handler.
        seekBar = null;
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if(progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            // The time view is forced visible so a later start does not begin with a hidden time.
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Display display;
        WindowManager wm;
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio24799_activity_title);

        // Replaces the stub with the radio_controls layout. NO_ID keeps the inflated root's own id
        // rather than giving it the stub's inflated id. The stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // R.id.play is kept in playButton and R.id.pause in pauseButton.
        // updatePlayPauseButtons hides the first and shows the second while playing.
        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager, which refreshPlaylistView and
        // savePlaylistState both read.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Allows for some optimizations in the RecyclerView
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        if(savedInstanceState != null)
        {
            // restoringTrackInfo becomes true when dialog 2 was open or a lookup was pending, and
            // then forces a maximum age of 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if(statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on first creation, so recreating the screen does not replay an
        // autoplay request.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, the playlist source is decided now. If it is busy loading or
        // expanding for an earlier instance, its coming broadcast supplies the playlist and only
        // the flags are set here.
        if(!Radio24799_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24799_track_types, R.array.Radio24799_track_files);
            if(playlistExpandable)
            {
                long maxAgePeriod;

                refreshNeeded = true;
                maxAgePeriod = 86400000L;
                if(showingTrackInfo || restoringTrackInfo)
                    maxAgePeriod = 0;
                loadPlaylist(maxAgePeriod);
            } else {
                Playlist.PlaylistBuilder builder;
                Playlist.PlaylistBuilder resourceBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24799/radio_playlist_249763_137436_24799";
                // The later settings go on the builder returned by fromResources, because that is
                // the one whose build result becomes the playlist.
                resourceBuilder = builder.fromResources(this, R.array.Radio24799_track_files, R.array.Radio24799_track_titles, R.array.Radio24799_track_descriptions, R.array.Radio24799_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state, the restored expandable and refresh flags stand. Only a fresh
            // start recomputes them.
            if(null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio24799_track_types, R.array.Radio24799_track_files);
                refreshNeeded = playlistExpandable;
            }

            if(Radio24799_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // Applies theme-derived colours before any toolbar swatch arrives.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio24799_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A white background is ignored, keeping the current control colour. The foreground colour is
     * always applied, and a white foreground falls back to the theme colour in applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if(bgColor != Color.WHITE)
        {
            toolbarColor = bgColor;

            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if(v != null)
                v.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(fgColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Always records the text in statusText, then finds the view on demand because onStop and
     * playTrack null the reference.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Finds the time view lazily. Unlike the title view, onStop does not null it.
     */
    private void setTimeText(String currentTime)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Only compares playlists, so it is true while the service is paused or stopped on this
     * playlist too.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With a menu item, its action view is expanded at once and nothing is left pending. Without
     * one, progressActive stays true so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction()
    {
        boolean newState = true;

        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            newState = false;
        }

        progressActive = newState;
    }

    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    /**
     * Rebuilds the menu. The share item is kept as an always-shown icon or removed, and the
     * refresh item is kept only when refreshNeeded. refreshMenuItem is stored so later show and
     * hide calls can reach it, and a pending spinner is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareIconVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressActive)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 comes back from the write-settings screen. resultCode is not used because
     * canWriteSettings checks the setting directly. When granted, the stored request moves on to
     * the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            boolean canWrite = canWriteSettings();

            if(canWrite)
            {
                if(pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                    requestStoragePermissionForSetting(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dialogs are created once per id and kept by the activity until removeDialog, and
     * onPrepareDialog runs on each show. Id 2 is the track-info dialog and id 3 the progress
     * dialog for a lookup. Both closing paths of dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next showDialog(3) builds a fresh one. Nothing happens if no task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, fills each section from the track-info fields. For id 3, starts the lookup for
     * pendingTrackItem, so every show of the progress dialog, including one restored after
     * recreation, starts a new fetch.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, shoutcast and description sections follows one
                // rule. Non-empty text shows its heading, divider and text. Null or empty text
                // sets all three to GONE, leaving no blank gap.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null)
                    {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null)
                    {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null)
                    {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null)
                    {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    final ScrollView scrollView;

                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null)
                    {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the new description has been laid
                            // out. Example: a saved offset of 240 scrolls back to 240 once the
                            // text has height.
                            scrollView.post(new Runnable() {
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3)
        {
            final AudioItem trackItem;

            trackItem = pendingTrackItem;
            if(trackItem != null)
            {
                // Live streams get a status lookup from their page. Other items get their file
                // tags.
                if(trackItem.type.isLiveStream())
                {
                    // A URI that last produced a rejected page skips the network and shows the
                    // item with empty info at once.
                    if(isNewHtml(trackItem.uri))
                    {
                        StreamInfoTask.DownloadListener2 httpInfoCallback;
                        StreamInfoTask streamInfoTask;

                        pendingTrackItem = trackItem;
                        // The status goes to showTrackInfo; a page that is no status page is
                        // remembered in lastBadHtml (Radio24799DownloadListener).
                        httpInfoCallback = new Radio24799DownloadListener(this, trackItem);

                        streamInfoTask = new StreamInfoTask(httpInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    TrackInfoListener musicInfoCallback;

                    pendingTrackItem = trackItem;
                    // The file's tags (artist, album, year) fill the dialog
                    // (Radio24799TrackInfoListener).
                    musicInfoCallback = new Radio24799TrackInfoListener(this, trackItem);
                    // Asset URIs are resolved under the playlist folder when one is set. For
                    // example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    if(trackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(musicInfoCallback);
                        AssetFileDescriptor fd = null;
                        String assetPath = null;

                        trackInfoTask = assetInfoTask;
                        try {
                            assetPath = trackItem.uri;
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                assetPath = playlist.folder + "/" + assetPath;
                            fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        Toast.makeText(getApplicationContext(), R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                        // Still update the track even if we don't have info
                                        showTrackInfo(trackItem, TrackInfo2.empty());
                                    }
                                });
                        }
                    } else {
                        // Non-asset files are looked up by their URI with HttpInfoTask.
                        HttpInfoTask infoTask = new HttpInfoTask(musicInfoCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    }
                }
            } else if(handler != null)
                // With nothing to look up, the progress dialog closes with
                // unable_to_get_track_info (Radio24799ErrorRunnable).
                handler.post(new Radio24799ErrorRunnable(this));
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Handled items return true. Shuffle items call setShuffleMode but leave handled false, so
     * they also reach super. Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        String nowPlaying = "";

        switch (item.getItemId())
        {
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The share text comes from the first source that gives one. That is the service's
            // now-playing text, with the URL of a URL item appended; otherwise the selected
            // playlist item; otherwise the station name. Example: now playing "Song" on a URL item
            // gives listening_to("Song") followed by a space and the URI.
            case R.id.share:
                if(audioService != null && audioService.hasTrack())
                {
                    nowPlaying = audioService.getNowPlayingText();
                    // Prevent showing a share for "No track"
                    if(nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                    else
                        nowPlaying = getString(R.string.listening_to, nowPlaying);

                    // Try to add a URL if possible
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl())
                    {
                        if(nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // Try to add the selected item
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if(nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            // Saves the list position first so refreshPlaylistView can scroll back once the
            // rebuilt list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if(handled)
            return true;
        else if(super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    /**
     * Encodes the action as the group id and the row position as the item id, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // The user clicked a context menu option
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int trackIndex = item.getItemId();
        Intent intent = null;

        // An item id of -1 carries no row position, so the item goes to the base class.
        if(trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Groups 1 to 3 each go first through the write-settings step, then the storage
            // permission. Each ends in setRingtoneFromItem with the ringtone type that matches the
            // group.
            case 1: // Ringtone
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionForSetting(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2: // Notification sound
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionForSetting(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3: // Alarm sound
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestStoragePermissionForSetting(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4: // Share
                if(shareEnabled)
                {
                    String nowPlaying;
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            intent = null;

                            nowPlaying = getNowPlayingText(audioItem);
                            if(nowPlaying == null || nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6: // Track info
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if(cacheItem != null)
                    {
                        // Both kinds store the item and show dialog 3; onPrepareDialog then picks
                        // the lookup by stream type.
                        if(cacheItem.type.isLiveStream())
                        {
                            pendingTrackItem = cacheItem;
                            showDialog(3);
                        } else {
                            pendingTrackItem = cacheItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Builds a PLAY intent for this row and playlist, together with a PendingIntent that
            // reloads the saved playlist, and gives both as a PendingIntent to the cache service
            // to fire once the download finishes. Each PendingIntent gets its own request code
            // from IdGenerator, because PendingIntents that differ only in extras count as the
            // same one and would reuse the old extras.
            case 11: // Download and play when done
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        PendingIntent autoplayIntent;
                        int requestId;
                        String trackTitle = cacheItem.title;

                        // To play when downloaded
                        requestId = IdGenerator.next();
                        Intent playIntent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24799_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio24799_PlaylistManager.createLoadIntent(this, "Radio24799_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if(autoplayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same
                            // download is requested with a started-service intent.
                            if(audioCacheService != null)
                                audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                            else
                            {
                                Intent serviceIntent;

                                serviceIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12: // Download
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                            audioCacheService.downloadFile(cacheItem.uri);
                        else
                        {
                            Intent serviceIntent;

                            serviceIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // Cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if(cacheItem != null)
                    {
                        audioCacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this playlist is in the service and the row is its
            // current track. Otherwise the pick falls through and is still consumed.
            case 16: // Pause
                if(audioService != null && playlist != null)
                {
                    // On current track?
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 17: // Stop
                if(audioService != null && playlist != null)
                {
                    // On current track?
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // On the current track, the service position and the cached progress are both reset.
            // On any other row, only the cached progress is reset. The list is redrawn only if
            // something was reset, yet the pick is consumed either way.
            case 18: // Restart
                if(audioService != null && playlist != null)
                {
                    boolean refresh = false;

                    // On current track?
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        refresh = true;
                        if(audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    } else {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }

                    if(refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    return true;
                }
                break;
            case 19: // Delete cached file
                if(playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if(cacheItem != null)
                    {
                        if(audioCacheService != null)
                            audioCacheService.deleteCache(cacheItem.uri);
                        else
                        {
                            Intent serviceIntent;

                            serviceIntent = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", cacheItem.uri);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch end here, so the click counts as handled even when
        // nothing was done.
        return true;
    }

    /**
     * Empties the track-info texts and the scroll offset before a new result fills them. Used by
     * Radio24799TrackInfoListener and Radio24799ShowInfoRunnable.
     */
    void prepareTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Tags a file lacks come back as null. They are kept as empty texts, whose sections the dialog
     * hides.
     */
    void applyTrackInfo()
    {
        if(trackInfoArtist == null)
            trackInfoArtist = "";
        if(trackInfoAlbum == null)
            trackInfoAlbum = "";
        if(trackInfoYear == null)
            trackInfoYear = "";
    }

    /**
     * Puts the title into a track-info dialog that is already showing. The dialog's other sections
     * are filled by onPrepareDialog when showDialog follows.
     */
    void refreshTrackInfo()
    {
        if(showingTrackInfo && trackInfoView != null)
        {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
                textView.setText(trackInfoTitle);
        }
    }

    private boolean isNewHtml(String streamUrl)
    {
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup state at once on the calling thread, then does the UI work on the
     * handler. That work removes the progress dialog, fills the fields for a stream and shows
     * dialog 2. Artist, album and year are always blanked, so only the title, status block and
     * description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTrackItem = null;
        trackInfoTask = null;
        if(handler != null)
            handler.post(new Runnable() {
                public void run()
                {
                    String newline;

                    removeDialog(3);
                    // Compared with != against what TrackInfo2.empty() returns, so only that value
                    // counts as no info.
                    if(info != null && info != TrackInfo2.empty())
                    {
                        newline = System.getProperty("line.separator");

                        // Example: item "Station" with song "Artist - Tune" gives "Station", a
                        // blank line, then "Artist - Tune". An empty song title leaves just
                        // "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // Any non-zero status reads as online. The lines that follow add
                        // listeners, peak, maximum and bitrate, each separated by the platform
                        // line separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else  {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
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

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        AudioItem currentItem;

        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // A service playlist that matches is only given the new object. One that does not
                // match is updated only if it is the same playlist; a different playlist is left
                // to play untouched.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Is the service playing a file from the saved playlist?
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item there is still what the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // by item and then by URI. Example: the playing track was at index 4 but now
                    // sits at 3, so indexOf finds 3.
                    if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Otherwise, see if we can find what it's playing
                        currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    if(newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playback state so the rows show the right play state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Once connected, the UI is synced and blinking restarts if paused on this playlist. An empty
     * service playlist is given ours. A service playing the same playlist gives its instance to
     * the activity and adapter, so both edit one object. Autoplay then runs without the stopped or
     * paused check that refreshPlaylistView applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            syncPlaybackUi();

            // A paused service gets the time blinking again once it is rebound
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(progressBlinker != null)
                    progressBlinker.start();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }

                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects the shared cache file first, then merges this screen's cache file into it.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24799_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if(position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;
        switch(v.getId())
        {
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // Hands over the playlist and plays from its current index, or from index 0 when there
            // is no playlist.
            case R.id.play:
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    i.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            case R.id.indicator_shuffle:
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            case R.id.prev:
                // If something is playing, go to the previous track. If not, select the previous track
                // to play.
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.previous();
                    if(recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            // Same as prev: the service skips ahead when this playlist is in it. Otherwise only
            // the selection moves and the list is redrawn.
            case R.id.next:
                if(isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    if(recyclerView.getAdapter() != null)
                        recyclerView.getAdapter().notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Builds the share text as title, then album, artist and composer in brackets, then the
     * address for URL items. For example, title "Song", album "A", artist "B" gives "Song (A, B)".
     * An item with no title uses only its URI. A null item gives an empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        String albumInfoText = "";
        String nowPlaying = "";
        String trackTitle;
        AudioItem audioItem = null;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasComposer;

        audioItem = item;

        if(audioItem != null)
        {
            // Construct the full now playing text
            nowPlayingText = audioItem.title;
            if(nowPlayingText == null || nowPlayingText.length() <= 0)
            {
                trackTitle = audioItem.uri;
                if(trackTitle != null && trackTitle.length() > 0)
                    nowPlayingText = audioItem.uri;
                else
                    nowPlayingText = "";
            } else {
                hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                // The third bracket entry comes from the item's year field. For example, no album,
                // artist "B" and year "1999" give "(B, 1999)".
                hasComposer = audioItem.year != null && audioItem.year.length() > 0;

                if(hasAlbum || hasArtist || hasComposer)
                {
                    albumInfoText += "(";
                    if(hasAlbum)
                    {
                        albumInfoText += audioItem.album;
                        if(hasArtist)
                        {
                            albumInfoText += ", ";
                            albumInfoText += audioItem.artist;
                        }
                        if(hasComposer)
                        {
                            albumInfoText += ", ";
                            albumInfoText += audioItem.year;
                        }
                    } else if(hasArtist) {
                        albumInfoText += audioItem.artist;
                        if(hasComposer)
                        {
                            albumInfoText += ", ";
                            albumInfoText += audioItem.year;
                        }
                    } else
                        albumInfoText += audioItem.year;
                    albumInfoText += ")";
                }
                if(albumInfoText.length() > 0)
                {
                    nowPlayingText += " ";
                    nowPlayingText += albumInfoText;
                }

                trackTitle = audioItem.uri;
                if(audioItem.isUrl())
                {
                    if(nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += trackTitle;
                }
            }
        }
        nowPlaying = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;

        return nowPlaying;
    }

    /**
     * Does nothing unless the service is connected and on this playlist. The title is refreshed
     * only when the title view reference was cleared, as after playTrack or onStop, so other title
     * updates are not overwritten. The time is redrawn, the per-second loop restarted while
     * playing, and the buttons updated.
     */
    private void syncPlaybackUi()
    {
        int currentTime;
        boolean isPlaying;

        if(audioService == null || !isPlayingThisPlaylist())
            return;

        if(audioService.hasTrack())
        {
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            currentTime = audioService.getPosition();
            if(currentTime != -1)
                setTimeText(TimeFormatter.format(currentTime));
            else
                setTimeText("0:00");
            if(audioService.isPlaying())
            {
                if(currentTimeView != null)
                {
                    // Removed before posting so at most one copy of the runnable is queued.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else
            setTimeText("0:00");

        isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Treats playing on another playlist as not playing. Exactly one of play and pause is visible
     * when both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Is it really the current audio track?
        if(isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the current index even without a service. Playback starts only if the adapter returns
     * an item at that index and the service exists. Clearing trackTitleView makes the following
     * syncPlaybackUi write the new title. If the service is not bound yet, the play intent is
     * reused to bind.
     */
    private void playTrack(int index)
    {
        PlaylistAdapter adapter;
        AudioItem item;

        if(playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            i.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", index);
            startService(i);
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                syncPlaybackUi();
        }
    }

    /**
     * Needs mounted external storage, a valid row and a playlist, each with its own error toast.
     * Live streams are refused. Without telephony, only the ringtone type is refused, since
     * notification and alarm sounds still apply. The SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        String externalState = Environment.getExternalStorageState();
        String extraInfo;

        if(Environment.MEDIA_MOUNTED.equals(externalState))
        {
            if(playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if(item != null)
                {
                    // Live streams cannot be set as ringtones
                    if(item.type.isLiveStream())
                    {
                        extraInfo = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, extraInfo), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony a ringtone can't be set
                    if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Set the ringtone in a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            extraInfo = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, extraInfo), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        String eventName;

        eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    /**
     * Codes 1 to 3 match the context-menu groups. A grant runs setRingtoneFromItem with the stored
     * row, and a denial or empty result does nothing. The pending request is cleared after every
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Stores the pending request, explains, and on yes opens the system write-settings screen for
     * this package with request code 50. onActivityResult continues from there. No, cancel or any
     * other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;

        // Explain first, then send the user to the write settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * If storage access is already granted, the ringtone is set at once. If a rationale should be
     * shown, the user is asked first. Otherwise permission is requested directly. The request code
     * is reused as the permission request code so onRequestPermissionsResult can map the result
     * back to a ringtone type.
     */
    private void requestStoragePermissionForSetting(int requestCode, int trackIndex)
    {
        int writeExternalStorage;

        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(writeExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                 showConfirmDialog(getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener()
                         {
                             public void onClick(DialogInterface dialog, int which)
                             {
                                 switch (which)
                                 {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         ActivityCompat.requestPermissions(Radio24799.this,
                                                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                 pendingPermissionRequest);
                                         break;
                                     case DialogInterface.BUTTON_NEGATIVE:
                                     default:
                                         pendingPermissionRequest = -1;
                                         pendingPermissionIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener()
                         {
                             public void onCancel(DialogInterface dialog)
                             {
                                 pendingPermissionRequest = -1;
                                 pendingPermissionIndex = -1;
                             }
                         }
                 );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch(requestCode)
            {
                case 1:
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs on a background thread and walks the playlist to bring each cache entry into line with
     * the files on disk and the service's playback state. It returns whether it changed anything,
     * and onPostExecute redraws the list only in that case. The activity field is read without a
     * null check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio24799 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                String trackUrl;
                CacheItem cacheItem;
                AudioItem audioItem;
                CacheItem.CacheState state;
                boolean autoDownload = CachePolicy.isStorageAvailable();
                boolean queued = CachePolicy.isDownloadAllowed();
                AudioItem current = null;
                boolean currentPlaylist = false;

                if(activity.audioService != null)
                {
                    currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if(currentPlaylist)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int count = activity.playlist.size();

                    // Checks isCancelled on every row so onStop's cancel ends the walk early.
                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            trackUrl = audioItem.uri;
                            AudioItem item = current;
                            boolean currentTrack = audioItem.isSameAs(item);

                            if(activity.audioCacheService.isTracked(trackUrl))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                // An entry marked available stays available only if storage allows
                                // it, the service is bound, it has a file name and that file
                                // exists. Failing any of these clears the mark.
                                if(cacheItem.available)
                                {
                                    boolean downloadVisible = autoDownload;
                                    boolean cacheBound;
                                    cacheBound = activity.audioCacheService != null;
                                    File downloadFile;

                                    if(!autoDownload)
                                        downloadVisible = false;
                                    else {
                                        if(!cacheBound || cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                            downloadVisible = false;
                                        else {
                                            downloadFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!downloadFile.exists())
                                                downloadVisible = false;
                                        }
                                    }
                                    if(!downloadVisible)
                                    {
                                        activity.audioCacheService.setAvailable(trackUrl, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloadVisible = autoDownload;
                                    boolean cacheBound;
                                    cacheBound = activity.audioCacheService != null;
                                    File downloadFile;

                                    if(!autoDownload)
                                        downloadVisible = false;
                                    else {
                                        if(!cacheBound || cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                            downloadVisible = false;
                                        else {
                                            downloadFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!downloadFile.exists())
                                                downloadVisible = false;
                                        }
                                    }

                                    if(downloadVisible)
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                state = cacheItem.state;
                                // Queued entries are started again when downloads are allowed,
                                // except live streams and items that cannot be downloaded.
                                if(queued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. It is left
                            // as is when stopped.
                            if(currentPlaylist && currentTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection, only the file checks run; playback states are
                    // not touched.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); ++i)
                    {
                        audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            trackUrl = audioItem.uri;
                            if(activity.audioCacheService.isTracked(trackUrl))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if(cacheItem.available)
                                {
                                    boolean downloadVisible = autoDownload;
                                    boolean cacheBound;
                                    cacheBound = activity.audioCacheService != null;
                                    File downloadFile;

                                    if(!autoDownload)
                                        downloadVisible = false;
                                    else {
                                        if(!cacheBound || cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                            downloadVisible = false;
                                        else {
                                            downloadFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!downloadFile.exists())
                                                downloadVisible = false;
                                        }
                                    }
                                    if(!downloadVisible)
                                    {
                                        activity.audioCacheService.setAvailable(trackUrl, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean downloadVisible = autoDownload;
                                    boolean cacheBound;
                                    cacheBound = activity.audioCacheService != null;
                                    File downloadFile;

                                    if(!autoDownload)
                                        downloadVisible = false;
                                    else {
                                        if(!cacheBound || cacheItem.fileName == null || cacheItem.fileName.length() <= 0)
                                            downloadVisible = false;
                                        else {
                                            downloadFile = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
                                            if(!downloadFile.exists())
                                                downloadVisible = false;
                                        }
                                    }

                                    if(downloadVisible)
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // Skips the redraw when cancelled, when nothing changed, or once the list view is
            // gone.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the playlist, keeping the current
     * repeat and shuffle modes, sync it into the service and redraw; only LOADED saves it straight
     * back. NOT_LOADED falls back to expansion. EXPANDED and the ERROR_EXPANDING error hide the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist savedPlaylist = null;
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            boolean currentServicePlaylist = false;
            String action = intent.getAction();

            if("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it records whether the service
                // held the old playlist or none.
                currentServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                savedPlaylist = Radio24799_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null)
                {
                    // The loaded playlist keeps the current repeat and shuffle modes, whatever was
                    // stored with it.
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // A service that held the old playlist or none gets the new object even when
                    // syncServicePlaylist returned early.
                    if(currentServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                // Fall back to expansion
                expandPlaylist();
            else if("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as LOADED, except the expanded list is not saved back from here.
                currentServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                savedPlaylist = Radio24799_PlaylistManager.getCurrentPlaylist();
                if(savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if(currentServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if("com.mivorio.dev137436.app249763.Radio24799.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");

                if(statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch(PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless this playlist is in the service. State changes update the
     * buttons, time and blinking and redraw the rows. Position, now-playing and error broadcasts
     * write the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int currentTime;
            String nowPlayingText = null;
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            // Ignore broadcasts that are not about this playlist
            if(!isPlayingThisPlaylist)
                return;

            if("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; valueOf throws for any other value,
                // including null.
                switch(AudioService.PlaybackState.valueOf(newState))
                {
                    // Shows the pause button as if playing while the track prepares, and resets
                    // the time to 0:00.
                    case Preparing:
                        if(audioService != null)
                            // Let it say the name of the track while it's preparing
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null)
                            if(currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The only place the seek bar is looked up, so it is first reset here.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if(progressBlinker != null)
                            if(currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                        // Example: statusText "Song" is cleared to an empty title. A title already
                        // equal to no_track is kept.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // syncPlaybackUi restarts the per-second updates once playback begins.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if(progressBlinker != null)
                            if(currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing position extra counts as 0.
                    currentTime = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    currentTime = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            } else if("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives after a stop is
                // blanked, unless the title already reads no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                // Clear the text after a stop
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                // The error message takes the title's place, and a missing message leaves the
                // title unchanged.
                errorMessage = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions. Both are accepted
     * and change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
