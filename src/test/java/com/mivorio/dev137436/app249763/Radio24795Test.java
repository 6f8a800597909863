/*
 * Drives Radio24795 through RadioPageHarness the way a user would. Opening the page has its
 * PlaylistManager load the saved list, or expand and save it. Taps, clicks and menu choices send
 * requests to the bound AudioService. The harness pump runs those requests and the manager's work,
 * and idle advances the main looper's clock against Robolectric's MediaPlayer, where each track
 * lasts a minute. Each test builds a fresh harness in setUp, so managerActions, failing and the
 * service start empty.
 */
package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Radio24795 as a user meets it, through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio24795Test {
    /**
     * The live stream's URI, row 1 of the list; port 8795 is what RadioPageHarness.port("24795")
     * gives, "8" followed by the id from its third digit, "795".
     */
    private static final String STREAM = "http://127.0.0.1:8795/radio24795/live";

    /**
     * Built anew before each test; app and service are the harness's own, so service is the
     * AudioService the page binds.
     */
    private RadioPageHarness<Radio24795> h;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        h = new RadioPageHarness<>(Radio24795.class, Radio24795_PlaylistManager.class);
        app = h.app;
        service = h.service;
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        h.open();
        // Each entry is the last dot-separated part of an action the page sent the manager; with
        // no saved file yet, LOAD finds nothing and EXPAND builds the list.
        assertEquals("[LOAD, EXPAND]", h.managerActions.toString());
        assertEquals("Tuning tone", h.rowTitle(0));
        assertEquals("Local live stream", h.rowTitle(1));
        // savedList is Radio24795_playlist.json in the app's files directory, named after the page
        // class.
        assertTrue(h.savedList().exists());
        assertEquals(PlaylistStatus.SAVED, Radio24795_PlaylistManager.getStatus(h.page));

        h.reopen();
        // The second visit reads the list back, and writes it again; nothing is expanded.
        assertEquals("[LOAD, SAVE]", h.managerActions.toString());
        // The list read back still holds its two rows.
        assertEquals(2, h.recycler().getAdapter().getItemCount());
        assertEquals("Local live stream", h.rowTitle(1));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        h.open();
        // tap clicks row 1's view and then pumps, so the play request reaches the service before
        // the asserts.
        h.tap(1);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("Local live stream", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.visibility(R.id.pause));
        assertEquals(View.GONE, h.visibility(R.id.play));
        // The row's state text follows the service, not only the controls.
        assertEquals("Playing", h.rowState(1));
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        h.open();
        // With no track chosen, play starts row 0.
        h.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tuning tone", h.text(R.id.track_title));
        // The clock moves 2.1 s; the time shows whole seconds, so 2100 ms reads "0:02".
        h.idle(2100);
        assertEquals("0:02", h.text(R.id.time_current));

        h.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, h.visibility(R.id.play));
        h.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tuning tone", service.getCurrentItem().title);

        // In order, next from row 0 reaches row 1 and prev returns to row 0.
        h.click(R.id.next);
        assertEquals("Local live stream", h.text(R.id.track_title));
        h.click(R.id.prev);
        assertEquals("Tuning tone", h.text(R.id.track_title));

        h.click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop clears the title and resets the time to "0:00".
        assertEquals("", h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        // Once stopped, the page holds its seek bar, which then follows the position broadcasts.
        h.click(R.id.play);
        // 1.1 s lets at least one position broadcast arrive after the restart.
        h.idle(1100);
        assertTrue(((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void pausedTimeBlinks() throws Exception {
        h.open();
        h.click(R.id.play);
        h.click(R.id.pause);
        View time = h.page.findViewById(R.id.time_current);
        // Each BlinkTimer interval flips the paused time between hidden and shown.
        h.idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
        h.idle(BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        h.click(R.id.play);
        // After play, three intervals later the time is still shown, so blinking has stopped.
        h.idle(3 * BlinkTimer.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        h.open();
        h.click(R.id.play);
        // clickMenuItem is true only when the page handles the item.
        assertTrue(shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The modes are kept as their enum names under REPEAT_MODE and PLAYLIST_MODE in the prefs
        // that RadioPageHarness.prefs opens.
        assertEquals("ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
        // Shuffle never picks the track that is playing, so of two tracks it takes the other.
        h.click(R.id.next);
        assertEquals(STREAM, service.getCurrentItem().uri);

        // In order again, with repeat all the last track goes on to the first.
        shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
        // Row 1 is now playing and is the last row, so with repeat all, next wraps to row 0.
        h.click(R.id.next);
        assertEquals("Tuning tone", service.getCurrentItem().title);
        assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        h.open();
        h.tap(1);
        // 3.1 s of play, which the rotated page must show as "0:03".
        h.idle(3100);
        h.click(R.id.pause);

        // recreate builds a new page, so what follows is read back from the service.
        h.rotate();
        assertEquals("Local live stream", h.text(R.id.track_title));
        assertEquals("0:03", h.text(R.id.time_current));
        assertEquals(View.VISIBLE, h.visibility(R.id.play));
        assertEquals(View.GONE, h.visibility(R.id.pause));
        assertEquals("Paused", h.rowState(1));
        assertTrue(service.getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void anErrorFromThePlayerShowsItsMessage() throws Exception {
        // The harness's MediaPlayer schedules an error for this source half a second in, with what
        // 1 and extra -1004.
        h.failing.add(STREAM);
        h.open();
        h.tap(1);
        assertTrue(service.isPlaying());
        // 1000 ms passes the 500 ms error point.
        h.idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Error playing Local live stream (1, -1004)", h.text(R.id.track_title));
        assertEquals(View.VISIBLE, h.visibility(R.id.play));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        h.open();
        h.tap(1);
        // 61 s outlasts the 60 s track, and row 1 is the last row.
        h.idle(61000);
        // The last track ends with repeat off: playback stops.
        assertTrue(service.isStopped());

        // With repeat single, row 1 starts over at 60 s, so 61 s in the time reads "0:01".
        shadowOf(h.page).clickMenuItem(R.id.repeat_mode_single);
        h.click(R.id.play);
        h.idle(61000);
        assertTrue(service.isPlaying());
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertEquals("0:01", h.text(R.id.time_current));
    }

    @Test
    public void staleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        h.open();
        h.close();
        // ageSavedList rewrites the saved timestamp to 25 hours ago, which makes LOAD fall back to
        // EXPAND.
        h.ageSavedList();

        h.managerActions.clear();
        h.open();
        assertEquals("[LOAD, EXPAND]", h.managerActions.toString());
        assertEquals(2, h.recycler().getAdapter().getItemCount());

        h.close();
        // Content that cannot be read as a list also leads to EXPAND.
        Files.write(h.savedList().toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        h.managerActions.clear();
        h.open();
        assertEquals("[LOAD, EXPAND]", h.managerActions.toString());
        assertEquals(2, h.recycler().getAdapter().getItemCount());
    }

    @Test
    public void playRequestForAListTheServiceLacksLoadsItFirst() throws Exception {
        h.open();
        h.close();
        // A new service that holds no list; the play request has to bring its own way to load one.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        service = fresh;
        Intent play = new Intent(fresh.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio24795/radio_playlist_249763_137436_24795");
        // The pending intent wraps the manager's load request for the saved file.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
          Radio24795_PlaylistManager.createLoadIntent(app, "Radio24795_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        fresh.onStartCommand(play, 0, 1);
        // The service lacks the named list, so it does not play yet.
        assertTrue(fresh.isStopped());

        h.managerActions.clear();
        // The pump runs the manager's LOAD, after which the fresh service plays row 1.
        h.pump();
        assertEquals("[LOAD]", h.managerActions.toString());
        assertTrue(fresh.isPlaying());
        assertEquals(STREAM, fresh.getCurrentItem().uri);
    }
}
