/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, while
 * AudioCacheService keeps track of downloaded copies. onCreate either builds the playlist straight
 * from resource arrays or, when the list is expandable, asks Radio24794_PlaylistManager to load or
 * expand it; that result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes all of it, so any work that
 * needs the service waits for playbackConnection, which hands over the playlist and runs pending
 * auto-play. Track info runs through managed dialogs: dialog 3 shows progress while
 * onPrepareDialog starts a background task, and that task's callback calls showTrackInfo to fill
 * the info fields and show dialog 2. Those fields, the pending track and the menu flags are saved
 * in onSaveInstanceState and read back in onCreate, so a rotation keeps them.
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
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this instance three times to PlaylistAdapter's
 * constructor for those roles.
 */
public class Radio24794 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one ActivityHelper is shared by every Radio24794 instance; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Set only from a swatch color other than -1 in onToolbarSwatchReady, and then painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing;
     * it is saved under "StatusText" and compared with the no_track string when playback stops or
     * the now playing text changes.
     */
    private String statusText;
    /**
     * Filled from the binder in playbackConnection and cleared in onDestroy; unbinding in onStop
     * leaves it set, because unbindService does not call onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * Receivers stay null while unregistered; onStart creates and registers each one only when it
     * is null, and onStop unregisters and nulls it, so a start and stop pair never registers one
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True once bindService for the cache service returns true in onStart, and again on connect;
     * cleared on disconnect and in onStop after unbinding.
     */
    private boolean cacheBound;
    /**
     * Bound cache service set in cacheConnection; the context menu actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled, with interruption allowed, and cleared in onStop.
     */
    private PlaylistCacheTask metadataTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset, so both depend on dialog 2 having been created at least once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved only while the dialog shows, restored in onCreate
     * with a default of 0, and reset to 0 whenever showTrackInfo presents new info.
     */
    int trackInfoScrollY;
    /**
     * Info dialog contents: onPrepareDialog hides the heading, line and text of any of these six
     * that is null or empty, and all six are saved and restored across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched; it is set from the context menu pick until showTrackInfo
     * or a cancel clears it, and a non-null value at save time marks the restore as
     * destroyedDuringRotate.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; cancelled, with interruption allowed, when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Url of the last stream whose info request failed with code -3 or -1; live streams with this
     * url skip the fetch. It is volatile so that a write from another thread is visible to the UI
     * thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.isExpandable for the resource arrays; when true the playlist goes through
     * the manager's load and expand path, is saved on stop if the manager has not saved it, and is
     * reloaded or expanded on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as the service and the playlist are both available;
     * it is cleared after that single use and at the end of onCreate.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null before the menu exists and when the
     * menu removed the entry because refreshNeeded was false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress start asked for before refreshItem existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable and
     * restored from saved state after recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open; OK and cancel clear it, it is saved with the instance state,
     * and on recreation it makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Passed to StationNames.getName for the fallback share text when no track text is available.
     */
    int defaultArtIndex = -1;
    /**
     * Pending sound request: type 1, 2 or 3 selects ringtone, notification or alarm and doubles as
     * the permission request code, while the track is a playlist position; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType audioStreamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop buttons and for the title and time text;
     * applyToolbarColors overwrites it from the toolbar theme or the swatch contrast color.
     */
    private int themeColor = -536870913;
    /**
     * Derived in applyToolbarColors from themeColor and the toolbar theme's primary color.
     */
    private int accentColor = -536870913;
    /**
     * serviceStarting is set before bindService so onStart does not bind a second time while the
     * first bind is still pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the context menu entries; with the values set here only track info and
     * share are offered, and the ringtone, notification and alarm branches of
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the time text; since it starts false, the first
     * tick hides the text and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from task
     * callbacks touch views on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is read only
     * on a fresh start and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService, then reconciles the activity's playlist with the service's and
     * performs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service behind serviceReference; the null checks below cover a
            // get() that yields null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Brings title, time and buttons in line with the service's state before the playlist
            // is reconciled.
            refreshPlaybackUi();

            // Resumes blinking the elapsed time when the service is paused on this same playlist.
            if (audioService != null && isPlayingCurrent()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it gets this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so the current index and state shown are those being
                    // played, and the adapter switches to it too; a different non-empty service
                    // list is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending auto-play runs here when the service connects after the playlist was
                // ready; an explicit track index beats autoPlayPending, and both are cleared so it
                // happens once. With the playlist still null, refreshPlaylistView handles the
                // request later.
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

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag drops; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // changeCache with the shared "audio_cache.dat" is called before loadAndMerge with
            // this activity's own cache file, in that order on every connect.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio24794_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // cacheHelper is reset together with the connection.
            cacheHelper = null;
        }
    };
    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Applies the stored visibility and then flips it, so successive ticks alternate
                // between hidden and shown.
                final int visible = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once per second while the service plays; each run reposts
     * itself only while isPlaying() is still true, so the chain ends on pause or stop. A position
     * of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        // The -1 also goes to setProgress; ProgressBar clamps it to its minimum.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the delay is posted on timeCurrentView, which the
                    // setTimeText call just before has looked up.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share becomes an always-visible action with its own icon when shareMenuEnabled,
        // otherwise it is removed; refresh stays only when refreshNeeded.
        if (shareMenuEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A progress start requested before the menu existed is applied now that refreshItem
            // is known.
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here must match the reads in onCreate; "LastBad7Html" holds lastBadUrl
        // and "GettingTrackInfo" the pending track.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Background pass that reconciles AudioCacheService entries with the files on disk and with
     * what AudioService is doing, returning Boolean true when any entry changed. The activity
     * field must be set before execute, and doInBackground reads the activity's fields from the
     * worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio24794 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged result leaves the list as it is; otherwise every
            // row is rebound to show the new cache states.
            if (!isCancelled() && changed) {
                // Caches have changed, update views
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; with either missing nothing changes
            // and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and auto-download policy are read once for the whole pass.
                final boolean cacheAllowed = CachePolicy.isStorageAvailable();
                final boolean autoCacheOn = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is an empty item, and
                    // every status change below that depends on isCurrent is also guarded by
                    // isCurrentList.
                    final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    changed = false;
                    // Stops early when cancelled; the item count is taken once, before the loop.
                    for (int i = 0, numItems = activity.playlist.size(); i < numItems && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: an entry marked available whose file was deleted, or
                                // whose storage is not allowed, becomes unavailable; a DOWNLOADED
                                // entry not marked available becomes available if its file exists
                                // and otherwise drops to NONE. Both cases report a change.
                                if (cacheItem.available) {
                                    // the cached file may have been deleted in the meantime
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto-caching is allowed,
                                // except for items that are live streams or not downloadable.
                                if (autoCacheOn && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrent)) {
                                    // track marked as playing or streaming but it is not the current one
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList) {
                                // The service's current track gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused; a stopped service leaves its
                                // status unchanged.
                                if (isCurrent) {
                                    // set the status for the current track
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only file availability is reconciled; no statuses
                    // change and no downloads start.
                    changed = false;
                    for (int i = 0, numItems = activity.playlist.size(); i < numItems && !isCancelled(); i++) {
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // the cached file may have been deleted in the meantime
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the pending track dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called from task callbacks and from onPrepareDialog; it clears the pending request at once
     * and posts all view work through uiHandler, which closes dialog 3, composes the info fields
     * and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 makes the next showDialog(3) create
                    // and prepare a fresh one.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // TrackInfo2.empty() is compared by reference, so only a real info object adds
                    // the song title and the status lines. Example: track "Station" with song
                    // "Tune" gives "Station", two line separators, then "Tune".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String crlf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            infoTitle = track.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            infoTitle = track.title;
                        }
                        // Status lines: online or offline from status != 0, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crlf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crlf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        infoTitle = track.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their sections stay hidden in the
                    // dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(track.uri);
                }
            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog discards it, and
        // onPrepareDialog runs before every show. Id 2 is the track info dialog and id 3 the
        // progress dialog that accompanies a fetch.
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // counting as open in the saved state.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the pending track
                        // and removes the dialog, so a later request starts with a new dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is true and its view exists; each
            // section below follows one rule: heading, line and text visible with a non-empty
            // value, all three GONE otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, so it runs after
                            // this prepare pass once the new text is in place; it is restored only
                            // when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch for pendingTrack, so every show of the progress
            // dialog issues a request; with no pending track the dialog is removed in a posted
            // runnable.
            final AudioItem track = pendingTrack;
            if (track != null) {
                final String trackUrl = track.uri;
                // Live streams query the stream itself unless the url is the one that last failed;
                // in that case, and for a null url, empty info is shown straight away.
                if (track.type.isLiveStream()) {
                    if (isNotLastBad(trackUrl)) {
                        pendingTrack = track;
                        final StreamInfoCallback callback = new StreamInfoCallback(this, track);
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(trackUrl);
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    // Other tracks use HttpInfoCallback, which shows empty info whatever the
                    // outcome.
                    pendingTrack = track;
                    final HttpInfoCallback callback = new HttpInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // Assets are opened through the asset manager, prefixed with the
                            // playlist folder when one is set: folder "radio" and uri "one.mp3"
                            // give "radio/one.mp3".
                            final String folder = playlist != null ? playlist.folder : null;
                            String fileUri = trackUrl;
                            if (folder != null && !"".equals(folder)) {
                                fileUri = folder + "/" + fileUri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(fileUri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the request is dropped and a posted
                            // AssetLoadFailed shows empty info, which also closes the progress
                            // dialog.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AssetLoadFailed(this, track));
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(callback);
                        pendingTask = task;
                        task.execute(trackUrl);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new NoPendingTrack(this));
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver in onStart registers through this local manager, so only broadcasts sent
        // inside the process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio24794_activity_title);

        // The radio control bar is inflated into the music_controls stub; a null result hides the
        // stub.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            final View result = musicControls.inflate();
            if (result == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop report to onClick, which tells them apart by view id.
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
        // The recycler view is used without a null check here and in playTrack, onClick and the
        // receivers, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean destroyedDuringRotate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means an info fetch was running when the activity was
            // destroyed; in the expandable branch below this, like an open info dialog, drops the
            // playlist's maximum age to 0.
            destroyedDuringRotate = (pendingTrack != null);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Launch extras count only on a fresh start; after recreation the saved state drives the
        // screen instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio24794_PlaylistManager.hasPlaylist(this)) {
            // No stored playlist: load it or build it from the embedded resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio24794_track_types, R.array.Radio24794_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || destroyedDuringRotate) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Otherwise the playlist is built at once from the four resource arrays, in file,
                // title, description and type order, and shown immediately; its id ends up as the
                // class name set on tracksBuilder just before build.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio24794/radio_playlist_249763_137436_24794";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
                        this,
                        R.array.Radio24794_track_files,
                        R.array.Radio24794_track_titles,
                        R.array.Radio24794_track_descriptions,
                        R.array.Radio24794_track_types
                );

                // Source AUTOMATIC, the current shuffle mode and repeat OFF, the same defaults
                // expandPlaylist gives the manager.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A stored playlist exists; the flags are recomputed only on a fresh start because
            // saved state already restored them, and a busy manager shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio24794_track_types, R.array.Radio24794_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio24794_PlaylistManager.isBusy(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 selects colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int contrastColor) {
        int color = swatchColor;
        // -1 means no swatch; the controls keep their background and only the icon colors are
        // applied.
        if (color != -1) {
            toolbarColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contrastColor);
    }

    private void applyToolbarColors(final int color) {
        // With -1 the icon color comes from the toolbar theme's primary color, any other value is
        // used directly; the accent is derived afterwards from the same theme, and when the theme
        // attribute resolves to 0 the previous colors stay.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(this, themeId));
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;

        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getPrimaryColor(this, themeId), themeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN repaints each icon in the color while keeping its shape from the drawable's
            // alpha.
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    protected void setContentView() {
        // Layout holding the recycler, the music_controls stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return Radio24794.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one and
     * goes to the service, a failed load triggers expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced, so the service should follow to the new one.
                final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Repeat mode is carried over from the old list and shuffle from getPlaylistMode,
                // which at this point still reads the old playlist.
                final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                final Playlist newList = Radio24794_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Syncing runs after playlist is assigned, so syncServicePlaylist's comparison
                    // with the activity's playlist already sees the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored copy could be loaded, so the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();

                final Playlist newList = Radio24794_PlaylistManager.getPlaylist();
                if (newList != null) {
                    // Same replacement as after a load, but without saving, since expandPlaylist
                    // asked the manager to save after expanding.
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion finished, so the refresh progress stops whether or not a playlist came
                // back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent
                        .getStringExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws for a status name it does not know; only an expansion
                    // error changes the UI.
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the two results SetRingtoneService can broadcast after
     * setSoundFromTrack starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Both outcomes end in showTrackInfo, so the progress dialog always closes. An error shows
     * empty info, and so do a file's tags, which radio entries don't show.
     */
    static class HttpInfoCallback implements TrackInfoListener {

        private Radio24794 activity;
        private AudioItem item;

        public HttpInfoCallback(final Radio24794 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(final TrackInfo trackInfo) {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }

        public void onError(final Exception e) {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when an asset track's file cannot be opened; showing empty info closes the progress
     * dialog through showTrackInfo.
     */
    private static class AssetLoadFailed implements Runnable {

        private final Radio24794 activity;
        private final AudioItem item;

        AssetLoadFailed(final Radio24794 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Queued from onPrepareDialog when dialog 3 is prepared without a pending track, so the
     * removal runs after the show under way has finished.
     */
    private static class NoPendingTrack implements Runnable {

        private final Radio24794 activity;

        NoPendingTrack(final Radio24794 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    // Shows either the play or the pause button
    private void updatePlayPauseButtons(final boolean clear) {
        // The pause button shows only when clear is true and the service holds this playlist; any
        // other combination shows play.
        boolean playing = (clear && isPlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL.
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
     * Applies the mode to the activity's and the service's playlist objects, which may be one and
     * the same, and stores its name under "PLAYLIST_MODE"; commit writes synchronously. A null or
     * empty message skips the toast, as the options menu items do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat mode reaches the service through setRepeatMode and is stored under "REPEAT_MODE" in
     * the same preferences file.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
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
     * Empty messages are ignored; the toast is created lazily with empty text and then reused.
     */
    private void showToast(final String message) {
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

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newList) {
        // Does nothing unless both the service and the new list exist; a service with no playlist
        // simply receives the new one.
        if (audioService != null && newList != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The static ensureLoaded call runs before the comparisons below.
                Playlist.ensureLoaded();
                // A service list that neither matches the activity's playlist nor isSameAs the new
                // one stays in place: the method returns before setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as a
                    // whole and then by uri. Example: index -1 with a current item whose uri sits
                    // at position 2 of the new list gives 2.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            pos = newList.indexOf(currentTrack);
                            if (pos == -1) {
                                // the whole item can't be matched, try its uri
                                pos = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newList.isValidIndex(pos)) {
                        newList.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state, so rows show the right
                // status.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(final String filename) {
        // False without a bound cache service or with a null or empty name; otherwise true only if
        // the file exists at the service's cache path.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachePath(filename)).exists();
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when there is none, in this activity's own
        // preferences together with the playlist's state name and current index;
        // refreshPlaylistView scrolls back to that row.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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

    private SharedPreferences getAudioPreferences() {
        // Named file shared by the shuffle and repeat settings, separate from the per-activity
        // file that getPreferences uses.
        return getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", MODE_PRIVATE);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and later only has its playlist swapped; the
        // list then scrolls to the saved row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio24794));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play needs both a playlist and a service. It starts only when the service
        // is stopped, or paused on a different list, so playing audio is not interrupted, and
        // autoPlayTrack is spent either way. Example: autoPlayTrack 2 while the service plays
        // another list consumes the 2 without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so nothing more is done.
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingCurrent() {
        // True whenever the service holds a list isSameAs this one, whatever the playback state.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(final String s) {
        // statusText is updated even when the view is not found, so the text is still saved and
        // restored.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTimeText(final String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Requires recyclerView; the item is taken from the adapter at the same position to
        // confirm it exists.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem currentTrack = (adapter != null ? adapter.getItem(position) : null);
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The same play intent carrying the track index is started and, when not yet bound,
            // also used for binding.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi re-read the now
            // playing text, since it sets the title only while that view is null.
            trackTitleView = null;
            // Not bound yet: bind now and let onServiceConnected refresh the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void refreshPlaybackUi() {
        // Works only when the service holds this playlist. The elapsed time comes from the service
        // position, "0:00" when it is -1 or no track is loaded, and the updater is removed before
        // being posted again so repeated calls do not stack a second chain on that view.
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                String currentTimeText = "0:00";
                if (currentPosition != -1) {
                    currentTimeText = TimeFormatter.format(currentPosition);
                }
                setTimeText(currentTimeText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen saves the list position and playback state.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private static String buildEventName() {
        // Builds "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio24794_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setSoundWithPermission; a granted
        // first result sets that sound from pendingPermissionTrack.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry's group id names the action and its item id is the track position, which
        // onContextItemSelected reads back. Invalid positions get no entries, and a null track
        // gets a generic header without the info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry also needs a phone.
                    if (hasPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and resumes at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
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
                // Previous and next go through the service when it holds this list; otherwise only
                // the local playlist's current index moves and the rows redraw.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position, then asks the manager to rebuild the playlist from
                // resources.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String msg = "";
                // Share text: the service's now playing text wrapped in listening_to, unless it is
                // empty or the no_track text, plus the uri for remote tracks. Without a service
                // track the playlist's current item is used, and an empty result falls back to the
                // station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                final String text = msg.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, defaultArtIndex)) : msg;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items return false so the base class also receives them.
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
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids carry the track position from onCreateItemContextMenu and group ids the action;
        // -1 goes to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            final int category = item.getGroupId();
            AudioItem track;
            // Track info: remembering the track and showing dialog 3 is enough, since preparing
            // that dialog starts the fetch.
            if (category == 6) {
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            }
            boolean logEvent = false;
            switch (category) {
                case 1:
                    // Sound settings need WRITE_SETTINGS first; setSoundWithPermission then checks
                    // storage access.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen track's text from buildNowPlayingText, falling back to the
                    // station name.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String msg = buildNowPlayingText(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, defaultArtIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Download then play: the play intent for AudioService is wrapped in a
                            // PendingIntent with a fresh request code from IdGenerator, because
                            // PendingIntents with equal intents and request codes are merged and,
                            // with flags 0, keep the first extras.
                            final int requestCode = IdGenerator.next();
                            final String title = track.title;
                            final Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_MANAGER_PREFIX", Radio24794_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev137436.app249763.extra.TITLE", title);
                            }
                            // A second PendingIntent, with its own request code, lets the service
                            // reload the saved playlist file.
                            final Intent loadIntent = Radio24794_PlaylistManager.createLoadIntent(this, "Radio24794_playlist.json");
                            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pending != null) {
                                // The bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with autoplay starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, pending);
                                } else {
                                    final Intent service = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                    service.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY_INTENT", pending);
                                    startService(service);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        // Download only, for downloadable tracks that are not live streams,
                        // through the bound service or an intent.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                final Intent service = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                service.putExtra("com.mivorio.dev137436.app249763.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    logEvent = true;
                    break;
                case 16:
                    // Pause and stop act only on the current track of the list the service holds.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // Resetting the current track rewinds the service and zeroes its cached
                        // progress; another track only has its cached progress zeroed, which needs
                        // the cache service. Rows redraw after either.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            // Deleting the cached copy goes through the bound service or a DELETE
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                final Intent service = new Intent("com.mivorio.dev137436.app249763.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev137436.app249763.extra.FROM_URI", track.uri);
                                startService(service);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            if (logEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void setSoundWithPermission(final int soundType, final int position) {
        // Remembers the request, then needs WRITE_EXTERNAL_STORAGE: with permission the sound is
        // set right away, otherwise it is requested, with a rationale dialog first when the
        // platform says one is due. The sound type doubles as the request code.
        pendingPermissionType = soundType;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requested with the type saved in pendingPermissionType;
                                        // the answer arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio24794.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusal or cancel drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a special permission from API 23 on; earlier versions grant it through
        // the manifest, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(final int soundType, final int position) {
        // Asks the user to open the system write-settings screen for this package; the answer
        // returns in onActivityResult with request code 50 while the pending fields hold the
        // request.
        pendingPermissionType = soundType;
        pendingPermissionTrack = position;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                              final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app249763"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener resultHandler, final DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one handler, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.yes, resultHandler).setNegativeButton(android.R.string.no, resultHandler).setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the settings screen: if writing is now allowed the stored request continues to
        // the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Follows AudioService broadcasts, ignoring every one unless the service holds this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: new title, pause button, steady time text at "0:00".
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
                    // Playing: refreshPlaybackUi restarts the one-second updater, and blinking
                    // stops with the time left visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play button and blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped: bar and time back to zero, play button, and the title cleared
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so their indicators follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position goes to the bar, when present, and to the time text.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app249763.extra.SEEK_POSITION", 0);
                    final String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a non-empty text is blanked when
                // the title shows something other than no_track. Example: stopped with title
                // "Station" and new text "Tune" leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app249763.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line.
                final String msg = intent.getStringExtra("com.mivorio.dev137436.app249763.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private void expandPlaylist() {
        // Let the manager expand the playlist from the resources and save it to the given file
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio24794_PlaylistManager.class);

        // Seeds the manager with a playlist from a fresh builder carrying the defaults, then
        // starts the EXPAND action with the resource array ids and file name; PLAYLIST_EXPANDED or
        // an expansion ERROR stops the progress started here.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio24794/radio_playlist_249763_137436_24794";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio24794_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILES_RES_ID", R.array.Radio24794_track_files);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio24794_track_titles);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio24794_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio24794_track_types);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24794_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.action.SAVE", null, this, Radio24794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24794_playlist.json");
        // The playlist reaches the manager through its static setter; the SAVE intent carries only
        // the file name.
        Radio24794_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(final long maxAge) {
        // Let the manager handle finding the playlist, but pass the filename to use
        final Intent intent = new Intent("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.action.LOAD", null, this, Radio24794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.FILENAME", "Radio24794_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        intent.putExtra("com.mivorio.dev137436.app249763.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player preference is re-read on each start.
        audioStreamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action only when neither bound nor already binding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev137436.app249763.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app249763.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the previous stop removed it.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app249763.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app249763.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app249763.Radio24794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from the service if it is still referenced; with audioService null this does
        // nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list that the manager has not saved is saved on the way out.
        if (playlistExpandable) {
            if (!Radio24794_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding while the bind is still pending is allowed; both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forgets the title view so the next refreshPlaybackUi rewrites the title.
        trackTitleView = null;
        // The progress chain and blinking stop, with the time left visible for the next start.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The seek bar is looked up again when next needed.
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart an expandable list is expanded again when the manager's status is EXPANDED,
        // or reloaded with the one-day limit of 86400000 when it is SAVED.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio24794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is retained across a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content ad layout used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isNotLastBad(final String src) {
        // False for a null url or one equal to lastBadUrl. Example: after a stream failed with
        // code -3, a second info request for that url shows empty info without a fetch.
        return src != null && !src.equals(lastBadUrl);
    }

    /**
     * Success shows the stream's info, any error shows empty info; either way showTrackInfo closes
     * the progress dialog.
     */
    private class StreamInfoCallback implements StreamInfoTask.DownloadListener2 {

        private Radio24794 activity;
        private AudioItem item;

        public StreamInfoCallback(final Radio24794 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(final TrackInfo2 trackInfo) {
            activity.showTrackInfo(item, trackInfo);
        }

        public void onError(final String url, final int code) {
            // Only codes -3 and -1 mark the url as bad; other errors leave it open for a retry.
            if (code == -3 || code == -1) {
                activity.lastBadUrl = url;
            }
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view; before the menu exists the request is kept in
        // progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared even when there is no item to collapse.
        progressPending = false;
    }

    private void setSoundFromTrack(final int pos, final int type) {
        // Needs mounted external storage, a playlist and a valid position; live streams and, for
        // ringtones, devices without a phone are refused with a toast. SetRingtoneService receives
        // the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM", item);
                    final String folder = playlist.folder;
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(final int type) {
        final int id;
        // Only the three RingtoneManager types are accepted; any other throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * For example, title "Song", album "A" and artist "B" give "Song (A, B)". Title "Song" with
     * only shoutcast "C" gives "Song (C)". Remote items get a space and their uri appended.
     * Without a title, only the uri is used. A non-empty result is formatted through listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String shoutCast = item.year;
                boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasShoutCastInfo = (shoutCast != null && shoutCast.length() > 0);
                if (hasAlbumTitle || hasArtist || hasShoutCastInfo) {
                    songTitle += " (";
                    if (hasAlbumTitle) {
                        songTitle += albumTitle;
                        if (hasArtist) {
                            songTitle += ", " + artistName;
                        }
                        if (hasShoutCastInfo) {
                            songTitle += ", " + shoutCast;
                        }
                    } else if (hasArtist) {
                        songTitle += artistName;
                        if (hasShoutCastInfo) {
                            songTitle += ", " + shoutCast;
                        }
                    } else if (hasShoutCastInfo) {
                        songTitle += shoutCast;
                    }
                    songTitle += ")";
                }
                if (item.isUrl()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
                text = songTitle;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being formatted, so callers can test its length
        // and fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

}
