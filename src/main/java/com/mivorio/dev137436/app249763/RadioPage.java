package com.mivorio.dev137436.app249763;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The common part of Radio24808, Radio24810, Radio24820, Radio24822, Radio24826, Radio69408 and
 * Radio92958. Each page's list comes through its own PlaylistManager: read back from the saved
 * file, or expanded from the page's resource arrays and saved. The tracks play through AudioService
 * with the shared controls, and a long press on a track shows its info through the page's own
 * track-info files. A page gives its manager's statics, its resources and its track-info fields.
 */
abstract class RadioPage extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int[] REPEAT_MESSAGES = {R.string.repeat_is_off, R.string.repeating_current_song,
      R.string.repeating_all_songs};
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private final Class<?> managerClass;
    private final String playlistFile, playlistId;
    private final int titleId, rowLayoutId, filesId, titlesId, descriptionsId, typesId;

    final Handler mainHandler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Playlist playlist;
    private PlaylistAdapter adapter;

    AudioItem pendingItem;
    TrackInfoTask currentTask;
    View trackInfoView;

    RadioPage(Class<?> managerClass, String playlistFile, String playlistId, int titleId, int rowLayoutId,
      int filesId, int titlesId, int descriptionsId, int typesId) {
        this.managerClass = managerClass;
        this.playlistFile = playlistFile;
        this.playlistId = playlistId;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
    }

    // The page's PlaylistManager: its action prefix, load intent and loaded list, and whether it
    // is writing the list now.
    abstract String actionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getLoadedPlaylist();

    abstract void setLoadedPlaylist(Playlist playlist);

    abstract boolean isWritingPlaylist();

    // The page's track-info files: the stream status listener, the tags listener, the runnable that
    // shows a track's own title and description, and the one that closes the progress without an
    // item.
    abstract StreamInfoTask.DownloadListener2 newStreamInfoListener(AudioItem item);

    abstract TrackInfoListener newTagsListener(AudioItem item);

    abstract Runnable newBasicTrackInfo(AudioItem item);

    abstract Runnable newNoTrackInfo();

    /** The stream whose server sent no status page; it is not asked again. */
    abstract String lastStreamWithoutStatus();

    /** Sets the page's track-info texts for a stream and marks them as showing. */
    abstract void setStreamTrackInfo(String title, String status, String description);

    /** Fills the track-info dialog from the page's texts (fillTrackInfoViews). */
    abstract void updateTrackInfoViews();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // What the service says about another page's list is not shown here.
            if (!isPlaylistActive()) {
                return;
            }
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())) {
                setText(R.id.time_current, TimeFormatter.format(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0)));
            } else if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                setText(R.id.track_title, intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            } else {
                refreshControls();
            }
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A list that could not be read back (none saved, older than a day, unreadable) is
            // expanded from the arrays instead.
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(getLoadedPlaylist());
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(titleId);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, rowLayoutId);
        recyclerView.setAdapter(adapter);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String broadcast = actionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(managerReceiver, filter);
        // The saved list is read back while it is under a day old.
        startService(createLoadIntent(playlistFile)
          .putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L));
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is written back with its current track, unless the manager is writing it now.
        if (playlist != null && !isWritingPlaylist()) {
            setLoadedPlaylist(playlist);
            startService(new Intent(actionPrefix() + "action.SAVE", null, this, managerClass)
              .putExtra(EXTRA_PREFIX + "FILENAME", playlistFile));
        }
        localBroadcastManager.unregisterReceiver(audioReceiver);
        unbindService(audioConnection);
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        localBroadcastManager.unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    /**
     * The manager fills an empty list with this page's id from the four arrays, and saves it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = playlistId;
        setLoadedPlaylist(builder.build());
        startService(new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass)
          .putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId)
          .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId)
          .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId)
          .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", typesId)
          .putExtra(EXTRA_PREFIX + "FILENAME", playlistFile)
          .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Shows a list the manager read or expanded. While the service holds this page's list, the new
     * instance takes over its current track, state and modes, and the service goes on with it.
     */
    private void showPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        if (isPlaylistActive()) {
            Playlist old = audioService.getPlaylist();
            playlist.setCurrentIndex(old.getCurrentIndex());
            playlist.playbackState = old.playbackState;
            playlist.shuffleMode = old.shuffleMode;
            playlist.repeatMode = old.repeatMode;
            audioService.setPlaylist(playlist);
        }
        adapter.setPlaylist(playlist);
        refreshControls();
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * While the service holds this page's list, the controls show its title, time and state.
     */
    private void refreshControls() {
        boolean active = isPlaylistActive();
        boolean playing = active && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        if (active) {
            setText(R.id.track_title, audioService.hasTrack() ? audioService.getNowPlayingText() : "");
            setText(R.id.time_current, TimeFormatter.format(audioService.getPosition()));
        }
        adapter.notifyDataSetChanged();
    }

    private void setText(int id, String text) {
        ((TextView)findViewById(id)).setText(text);
    }

    private void playTrack(int index) {
        audioService.setPlaylist(playlist);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
          .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Play starts the list's current track or resumes it. Pause, stop, previous and next act only
     * while the service holds this page's list. Shuffle turns on and off, and repeat goes from off
     * to the current track, to all tracks and off again, on the page's list and the service's.
     */
    @Override
    public void onClick(View view) {
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        String action = null;
        if (id == R.id.play) {
            playTrack(playlist.getCurrentIndex());
        } else if (id == R.id.pause) {
            action = audioService.getPauseAction();
        } else if (id == R.id.stop) {
            action = audioService.getStopAction();
        } else if (id == R.id.prev) {
            action = audioService.getPreviousAction();
        } else if (id == R.id.next) {
            action = audioService.getNextAction();
        } else if (id == R.id.indicator_shuffle) {
            boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            playlist.shuffleMode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            if (audioService.getPlaylist() != null) {
                audioService.getPlaylist().shuffleMode = playlist.shuffleMode;
            }
            saveMode("PLAYLIST_MODE", playlist.shuffleMode, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
            audioService.setRepeatMode(mode);
            playlist.repeatMode = mode;
            saveMode("REPEAT_MODE", mode, REPEAT_MESSAGES[mode.ordinal()]);
        }
        if (action != null && isPlaylistActive()) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /** The modes are kept in the audio preferences, which the other radio pages share. */
    private void saveMode(String key, Enum<?> mode, int messageId) {
        getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE).edit().putString(key, mode.name()).commit();
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(int index) {
        if (audioService != null && playlist != null && index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.audio_menu_refresh)
          .setIcon(R.drawable.ic_audio_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != GROUP_TRACK_INFO || playlist == null) {
            return super.onContextItemSelected(item);
        }
        pendingItem = playlist.getItem(item.getItemId());
        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, null)
              .create();
        }
        if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the fetch, which then reports nothing.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                    }
                    clearTrackInfo();
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            fetchTrackInfo();
        }
    }

    /**
     * Fetches pendingItem's info: a live stream's status page, unless it sent none before, or a
     * file's tags. Without an item, as when the progress dialog comes back after a rotation that
     * lost its fetch, the dialog closes with a message (newNoTrackInfo).
     */
    private void fetchTrackInfo() {
        AudioItem item = pendingItem;
        if (item == null) {
            mainHandler.post(newNoTrackInfo());
        } else if (item.type.isLiveStream()) {
            if (item.uri.equals(lastStreamWithoutStatus())) {
                showTrackInfo(item, TrackInfo2.empty());
            } else {
                StreamInfoTask task = new StreamInfoTask(newStreamInfoListener(item));
                currentTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(newTagsListener(item));
                task.execute(getAssets().openFd(item.uri));
                currentTask = task;
            } catch (IOException e) {
                // An asset that can't be opened shows the track's own title and description.
                clearTrackInfo();
                mainHandler.post(newBasicTrackInfo(item));
            }
        } else {
            HttpInfoTask task = new HttpInfoTask(newTagsListener(item));
            currentTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A live stream's status (newStreamInfoListener): the song under the track's title, and the
     * listeners and bitrate in the stream section. Without a status only the track's own title and
     * description show. Posted, as it is also called while the progress dialog is being prepared.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfo();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                String eol = System.getProperty("line.separator");
                boolean hasStatus = info != null && info != TrackInfo2.empty();
                String title = hasStatus && info.getSongTitle().length() > 0
                  ? item.title + eol + eol + info.getSongTitle() : item.title;
                String status = !hasStatus ? "" : getString(info.status != 0
                  ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                  + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                  + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                  + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                  + getString(R.string.metadata_bitrate, info.bitrate);
                setStreamTrackInfo(title, status, item.description);
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Ends the track-info request once its result is in.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * A tag a file lacks comes back as null; it is kept as an empty text, whose section the dialog
     * hides.
     */
    static String emptyIfNull(String text) {
        return text != null ? text : "";
    }

    /**
     * Fills the track-info dialog once it is made; a section without text is hidden.
     */
    void fillTrackInfoViews(String title, String artist, String album, String year, String shoutcast,
      String description) {
        if (trackInfoView == null) {
            return;
        }
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
          ? title : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, artist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, album);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, year);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, shoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, description);
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
