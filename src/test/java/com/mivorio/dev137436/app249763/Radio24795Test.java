package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio24795 as a user meets it: the page with its PlaylistManager and the AudioService it binds
 * to, the started services run as the system would run them. MediaPlayer is Robolectric's: each
 * track lasts a minute, and the live stream fails half a second in when a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio24795Test {
    private static final String STREAM = "http://127.0.0.1:8795/radio24795/live";

    private Application app;
    private AudioService service;
    private ActivityController<Radio24795> controller;
    private Radio24795 page;
    private final List<String> managerActions = new ArrayList<>();
    private boolean streamFails;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            if (streamFails && source.equals(DataSource.toDataSource(STREAM))) {
                info.scheduleErrorAtOffset(500, 1, -1004);
            }
            return info;
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
          service.onBind(new Intent(app, AudioService.class)));
        // The page also binds the audio cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
          new ComponentName(app, AudioCacheService.class),
          Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        open();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals("Tuning tone", rowTitle(0));
        assertEquals("Local live stream", rowTitle(1));
        assertTrue(new File(app.getFilesDir(), "Radio24795_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Radio24795_PlaylistManager.getStatus(page));

        controller.pause().stop().destroy();
        pump();
        managerActions.clear();
        open();
        // The second visit reads the list back, and writes it again; nothing is expanded.
        assertEquals("[LOAD, SAVE]", managerActions.toString());
        assertEquals(2, recycler().getAdapter().getItemCount());
        assertEquals("Local live stream", rowTitle(1));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("Local live stream", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView)row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        open();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tuning tone", text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tuning tone", service.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Local live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tuning tone", text(R.id.track_title));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        // Once stopped, the page holds its seek bar, which then follows the position broadcasts.
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(((SeekBar)page.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pausedTimeBlinks() throws Exception {
        open();
        click(R.id.play);
        click(R.id.pause);
        View time = page.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MILLIS));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        open();
        click(R.id.play);
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // Shuffle never picks the track that is playing, so of two tracks it takes the other.
        click(R.id.next);
        assertEquals(STREAM, service.getCurrentItem().uri);

        // In order again, with repeat all the last track goes on to the first.
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
        click(R.id.next);
        assertEquals("Tuning tone", service.getCurrentItem().title);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        open();
        row(1).performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        click(R.id.pause);

        controller.recreate();
        page = controller.get();
        pump();
        assertEquals("Local live stream", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
        assertEquals("Paused", ((TextView)row(1).findViewById(R.id.row_state)).getText().toString());
        assertTrue(service.getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void anErrorFromThePlayerShowsItsMessage() throws Exception {
        streamFails = true;
        open();
        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.isStopped());
        assertEquals("Error playing Local live stream (1, -1004)", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        open();
        row(1).performClick();
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The last track ends with repeat off: playback stops.
        assertTrue(service.isStopped());

        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void staleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        pump();
        File saved = new File(app.getFilesDir(), "Radio24795_playlist.json");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Files.write(saved.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo)
          .getBytes(StandardCharsets.UTF_8));

        managerActions.clear();
        open();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(2, recycler().getAdapter().getItemCount());

        controller.pause().stop().destroy();
        pump();
        Files.write(saved.toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        managerActions.clear();
        open();
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(2, recycler().getAdapter().getItemCount());
    }

    @Test
    public void playRequestForAListTheServiceLacksLoadsItFirst() throws Exception {
        open();
        controller.pause().stop().destroy();
        pump();
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        service = fresh;
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio24795/radio_playlist_249763_137436_24795");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
          Radio24795_PlaylistManager.createLoadIntent(app, "Radio24795_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        fresh.onStartCommand(play, 0, 1);
        assertTrue(fresh.isStopped());

        managerActions.clear();
        pump();
        assertEquals("[LOAD]", managerActions.toString());
        assertTrue(fresh.isPlaying());
        assertEquals(STREAM, fresh.getCurrentItem().uri);
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Radio24795.class).setup();
        page = controller.get();
        pump();
    }

    /** Runs what the page started: the PlaylistManager's work and the service's requests. */
    private void pump() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, round);
            } else if (name.equals(Radio24795_PlaylistManager.class.getName())) {
                String action = intent.getAction();
                managerActions.add(action.substring(action.lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Radio24795_PlaylistManager.class, intent).create().handleIntent();
            }
        }
    }

    private void click(int id) throws Exception {
        page.findViewById(id).performClick();
        pump();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView)page.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView)page.findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }
}
