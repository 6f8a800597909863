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

import java.io.IOException;

/**
 * Radio 69408. Its list comes through Radio69408_PlaylistManager: read back from the saved file,
 * or expanded from the resource arrays and saved. The tracks play through AudioService with the
 * shared controls, and a long press on a track shows its info through Radio69408$15 to $18.
 */
public class Radio69408 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String PLAYLIST_FILE = "Radio69408_playlist.json";
    private static final String PLAYLIST_ID = "Radio69408/radio_playlist_249763_137436_69408";
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app249763.PlaylistManager.extra.";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    private static final int GROUP_TRACK_INFO = 6;

    private final Handler mainHandler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Playlist playlist;
    private PlaylistAdapter adapter;

    // The track-info dialog's texts, set by showTrackInfo, Radio69408$16 and Radio69408$17.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
      trackInfoDescription;
    boolean showingTrackInfo;
    // A stream whose server sent no status page (Radio69408$15); it is not asked again.
    volatile String lastBadHtml;
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    private View trackInfoView;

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
            if ((Radio69408_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Radio69408_PlaylistManager.getCurrentPlaylist());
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
        setToolbarTitle(R.string.Radio69408_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.radio_controls);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio69408);
        recyclerView.setAdapter(adapter);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        String broadcast = Radio69408_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(managerReceiver, filter);
        // The saved list is read back while it is under a day old.
        startService(Radio69408_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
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
        if (playlist != null && !Radio69408_PlaylistManager.isSavingOrExpanding(this)) {
            Radio69408_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Radio69408_PlaylistManager.getPrefix() + "action.SAVE", null, this,
              Radio69408_PlaylistManager.class).putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE));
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
        builder.id = PLAYLIST_ID;
        Radio69408_PlaylistManager.setCurrentPlaylist(builder.build());
        startService(new Intent(Radio69408_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
          Radio69408_PlaylistManager.class)
          .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio69408_track_files)
          .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio69408_track_titles)
          .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio69408_track_descriptions)
          .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio69408_track_types)
          .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE)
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

    /**
     * Play starts the list's current track or resumes it. Pause, stop, previous and next act only
     * while the service holds this page's list.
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
        }
        if (action != null && isPlaylistActive()) {
            startService(new Intent(action, null, this, AudioService.class));
        }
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
                    clearTrackInfo(Radio69408.this);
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
            updateTrackInfoViews(this);
        } else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            fetchTrackInfo();
        }
    }

    /**
     * Fetches pendingItem's info: a live stream's status page, unless it sent none before, or a
     * file's tags. Without an item, as when the progress dialog comes back after a rotation that
     * lost its fetch, the dialog closes with a message (Radio69408$18).
     */
    private void fetchTrackInfo() {
        AudioItem item = pendingItem;
        if (item == null) {
            mainHandler.post(new Radio69408$18(this));
        } else if (item.type.isLiveStream()) {
            if (item.uri.equals(lastBadHtml)) {
                showTrackInfo(this, item, TrackInfo2.empty());
            } else {
                StreamInfoTask task = new StreamInfoTask(new Radio69408$15(this, item));
                currentTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                AssetInfoTask task = new AssetInfoTask(new Radio69408$16(this, item));
                task.execute(getAssets().openFd(item.uri));
                currentTask = task;
            } catch (IOException e) {
                // An asset that can't be opened shows the track's own title and description.
                clearTrackInfo(this);
                mainHandler.post(new Radio69408$17(this, item));
            }
        } else {
            HttpInfoTask task = new HttpInfoTask(new Radio69408$16(this, item));
            currentTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A live stream's status (Radio69408$15): the song under the track's title, and the listeners
     * and bitrate in the stream section. Without a status only the track's own title and
     * description show. Posted, as it is also called while the progress dialog is being prepared.
     */
    static void showTrackInfo(final Radio69408 radio, final AudioItem item, final TrackInfo2 info) {
        clearTrackInfo(radio);
        radio.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                radio.removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                String eol = System.getProperty("line.separator");
                boolean hasStatus = info != null && info != TrackInfo2.empty();
                radio.trackInfoTitle = hasStatus && info.getSongTitle().length() > 0
                  ? item.title + eol + eol + info.getSongTitle() : item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
                radio.trackInfoShoutcast = !hasStatus ? "" : radio.getString(info.status != 0
                  ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                  + radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                  + radio.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                  + radio.getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                  + radio.getString(R.string.metadata_bitrate, info.bitrate);
                radio.trackInfoDescription = item.description;
                radio.showingTrackInfo = true;
                radio.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Ends the track-info request once its result is in.
     */
    static void clearTrackInfo(Radio69408 radio) {
        radio.currentTask = null;
        radio.pendingItem = null;
    }

    /**
     * Tags a file lacks come back as null; they are kept as empty texts, whose sections the
     * dialog hides.
     */
    static void refreshTrackInfoFields(Radio69408 radio) {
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
     * Fills the track-info dialog while a result is showing; a section without text is hidden.
     */
    static void updateTrackInfoViews(Radio69408 radio) {
        if (!radio.showingTrackInfo || radio.trackInfoView == null) {
            return;
        }
        ((TextView)radio.trackInfoView.findViewById(R.id.title_text)).setText(
          radio.trackInfoTitle != null && radio.trackInfoTitle.length() > 0
          ? radio.trackInfoTitle : radio.getString(R.string.track_has_no_title));
        radio.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, radio.trackInfoArtist);
        radio.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, radio.trackInfoAlbum);
        radio.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, radio.trackInfoYear);
        radio.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, radio.trackInfoShoutcast);
        radio.showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
          radio.trackInfoDescription);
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
