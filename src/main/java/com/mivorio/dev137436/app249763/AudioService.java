package com.mivorio.dev137436.app249763;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current playlist through MediaPlayer, for every radio page. Pages bind to it for its
 * state and start it with the START, PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * back through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names go out as the STATE extra, and the pages read them back with valueOf.
     */
    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    private static final String PREFIX = "com.mivorio.dev137436.app249763.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * Lists the PlaylistManagers have loaded, by id, so a PLAY request naming a list the service
     * does not hold can still be served. Guarded by its own lock, as the managers call in from
     * their worker threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static AudioService runningService;

    /**
     * Set by the pages; sent back with every state change.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    private int pendingSeek;
    // A PLAY request for a list that is being loaded waits here for onPlaylistLoaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
                broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                broadcaster.sendBroadcast(broadcast);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A manager has read a list from its file. It is kept for PLAY requests that name it, and a
     * request waiting for it is played now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null || playlist.id == null) {
            return;
        }
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(playlist.id, playlist);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(playlist);
                    if (index == -1) {
                        index = Math.max(playlist.getCurrentIndex(), 0);
                    }
                    service.play(index);
                }
            }
        });
    }

    /**
     * A manager is about to replace the list with this id by a new expansion, so a loaded copy is
     * out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist == null || playlist.id == null) {
            return;
        }
        synchronized (loadedPlaylists) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_START.equals(action)) {
            // With auto play on, a start resumes a paused track.
            if (autoPlay && state == PlaybackState.Paused) {
                resume();
            }
        } else if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceMode.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current list, or its current track. A paused track resumes and a
     * playing one goes on. With a PLAYLIST_ID the service does not hold, a list a manager loaded
     * is taken, or else PLAYLIST_LOAD_INTENT is sent and the request waits for the load.
     */
    private void onPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        pendingSeek = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded;
            synchronized (loadedPlaylists) {
                loaded = loadedPlaylists.get(playlistId);
            }
            if (loaded != null) {
                setPlaylist(loaded);
            } else {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state != PlaybackState.Preparing) {
                pendingSeek = 0;
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index);
    }

    /**
     * Starts preparing track index of the current list; playback begins in onPrepared.
     */
    void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String name = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    name = playlist.folder + "/" + name;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                  descriptor.getLength());
                descriptor.close();
            } else {
                // A track downloaded into the audio cache plays from its file there.
                File cached = new File(AudioCacheMap.createPath(currentItem.uri));
                player.setDataSource(currentItem.isDownloadable() && cached.exists() ? cached.getPath() : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            sendTrackChanged();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_cannot_open, getNowPlayingText()));
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        resume();
    }

    /**
     * At the end of a track the list moves on as its repeat and shuffle modes say; at the end of
     * the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playing, getNowPlayingText(), what, extra));
        return true;
    }

    /**
     * Stops, then sends the message, so it replaces the title the Stopped state clears.
     */
    private void fail(String message) {
        stop();
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(broadcast);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(broadcast);
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            mainHandler.removeCallbacks(positionTicker);
            mainHandler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        } else {
            stopForeground(true);
        }
    }

    private void sendTrackChanged() {
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        broadcast.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
        broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Shows the track title; a tap opens the page that owns the list.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
              getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_audio_notification)
          .setContentTitle(getNowPlayingText())
          .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent();
            open.setComponent(new ComponentName(this, playlist.ownerClassName));
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track last started, kept after a stop; null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while the player holds a track, that is in every state but Stopped.
     */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app or the device.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrl();
    }

    /**
     * The play position in milliseconds, or -1 without a prepared track.
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The current track's title, or its uri when it has none; empty before the first track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * With auto play on, a START request resumes a paused track.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Releases the player, so the current track starts again from 0 when next played.
     */
    public void resetPosition() {
        stop();
    }
}
