package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static com.mivorio.dev137436.app249763.RadioPageHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio24794, Radio24796, Radio24799 and Radio24800 as a user meets them, through
 * {@link RadioPageHarness}; each test runs one job on every page. Their track menus offer track
 * info and share (ringtone, notification and alarm are switched off in the pages, and none offers
 * a download).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue7Test {
    private static final String[] PAGES = {"24794", "24796", "24799", "24800"};

    private HttpServer server;

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysSavedAndReadBackNextTime() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(h.savedList().exists());
            assertEquals("SAVED", h.app.getSharedPreferences("com.mivorio.dev137436.app249763.Radio" + id
              + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));

            h.reopen();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleTimeAndSeekBarFollow() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.tap(1);
            assertTrue(id, h.service.isPlaying());
            assertEquals(stream(id), h.service.getCurrentItem().uri);
            assertEquals("Local live stream", h.text(R.id.track_title));

            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));
            h.idle(2100);
            assertEquals("0:02", h.text(R.id.time_current));
            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            assertEquals(View.GONE, h.visibility(R.id.pause));
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals(View.VISIBLE, h.visibility(R.id.pause));
            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals("", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
            // Once stopped, the page holds its seek bar, which then follows the position.
            h.click(R.id.play);
            h.idle(1100);
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeAndAreKept() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that plays, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(stream(id), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_single);
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            assertEquals("ONE_TRACK", h.prefs().getString("REPEAT_MODE", null));
            // The live stream's end repeats it.
            h.idle(61000);
            assertTrue(h.service.isPlaying());
            assertEquals(stream(id), h.service.getCurrentItem().uri);
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusServedOnThisMachine() throws Exception {
        server = CacheTestHelper.serveText("/", () -> RadioPageHarness.STATUS_PAGE, null);
        onEachPage(PAGES, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/radio" + id + "/live");
            Dialog info = h.trackInfo(1);
            assertEquals(id, "Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals(RadioPageHarness.STATUS_SHOWN, text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        });
    }

    @Test
    public void trackInfoShowsTheBundledTrack() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            DataSource asset = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            Dialog info = h.trackInfo(0);
            assertEquals(id, "Tuning tone", text(info, R.id.title_text));
            assertEquals("One second of A440, bundled with the app", text(info, R.id.description_text));
            if (id.equals("24794")) {
                // Radio24794 shows its entries' title and description only, never tags.
                assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            } else {
                assertEquals(id, "Tone Maker", text(info, R.id.artist_text));
                assertEquals("2024", text(info, R.id.year_text));
            }
        });
    }

    @Test
    public void trackInfoWithNothingToFetchClosesWithItsToast() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            ShadowToast.reset();
            // The progress dialog coming back with nothing left to fetch, as after its result was
            // lost, is closed; Radio24794 closes it without a word.
            h.page.showDialog(3);
            h.pump();
            assertNull(id, shadowOf(h.page).getDialogById(3));
            assertEquals(id, id.equals("24794") ? null : "Unable to get track info",
              ShadowToast.getTextOfLatestToast());
        });
        // Radio24799 tells when a bundled track can't be opened, and still shows its title.
        RadioPageHarness<Activity> h = RadioPageHarness.of("24799");
        h.open();
        h.item(0).uri = "missing.wav";
        Dialog info = h.trackInfo(0);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
        assertEquals("Tuning tone", text(info, R.id.title_text));
    }

    @Test
    public void trackMenuAndOptionsMenuShareTheTrack() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.chooseFromMenu(1, 1);
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));

            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.share);
            sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, "Listening to Tuning tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            PlaylistAdapter adapter = (PlaylistAdapter)h.recycler().getAdapter();
            adapter.getItem(0).title = "Renamed";
            h.managerActions.clear();
            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", adapter.getItem(0).title);
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
        });
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.tap(1);
            h.idle(3100);
            h.click(R.id.pause);

            h.rotate();
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals("0:03", h.text(R.id.time_current));
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            assertEquals(View.GONE, h.visibility(R.id.pause));
            assertEquals("Paused", h.rowState(1));
            assertTrue(h.service.getPlaylist().isCurrentIndex(1));
        });
    }
}
