package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.infoText;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio24814, Radio24815, Radio24816 and Radio24817 as a user meets them, through
 * {@link RadioPageHarness}; each test runs its job on every page.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue10Test {
    private static final String[] IDS = {"24814", "24815", "24816", "24817"};
    private HttpServer server;

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(IDS, (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(h.savedList().exists());

            h.reopen();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void staleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.close();
            h.ageSavedList();
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());

            h.close();
            Files.write(h.savedList().toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.click(R.id.play);
            assertTrue(id, h.service.isPlaying());
            assertEquals("Tuning tone", h.text(R.id.track_title));
            h.idle(2100);
            assertEquals(id, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals(View.VISIBLE, h.visibility(R.id.pause));

            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));
            assertEquals("Playing", h.rowState(1));
            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals(id, "", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never takes the playing track again, so of two it takes the other.
            h.click(R.id.next);
            assertEquals("Local live stream", h.service.getCurrentItem().title);

            // In order, repeat all goes on from the last track to the first.
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            // The repeat button of the controls sets repeat one.
            h.click(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, h.service.getPlaylist().repeatMode);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        server = CacheTestHelper.serveText("/7.html", () -> RadioPageHarness.STATUS_PAGE, null);
        onEachPage(IDS, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/live");
            h.trackInfo(1);
            assertEquals(id, "Local live stream" + NL + NL + "The Band - A Song", infoText(R.id.title_text));
            assertEquals(RadioPageHarness.STATUS_SHOWN, infoText(R.id.shoutcast_text));
            // Robolectric prepares a managed dialog only when it creates it, so the shown one is
            // removed before the next.
            h.closeInfo(ShadowDialog.getLatestDialog());

            DataSource asset = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            h.trackInfo(0);
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals("Tone Maker", infoText(R.id.artist_text));
            assertEquals("2024", infoText(R.id.year_text));
            assertEquals("One second of A440, bundled with the app", infoText(R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        });
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        List<String> requests = new ArrayList<>();
        server = CacheTestHelper.serveText("/", () -> "It works!", requests);
        onEachPage(IDS, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/live");
            requests.clear();
            for (int ask = 0; ask < 2; ask++) {
                h.trackInfo(1);
                assertEquals(id, "Local live stream", infoText(R.id.title_text));
                assertEquals("A stream served on this machine, port 88" + id.substring(3), infoText(R.id.description_text));
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
                h.closeInfo(ShadowDialog.getLatestDialog());
            }
            assertEquals(id, 1, requests.size());
        });
    }

    @Test
    public void progressWithNothingToFetchClosesWithUnableToGetTrackInfo() throws Exception {
        // Radio24817's message (TrackInfoErrorRunnable.3) stays out of the build.
        onEachPage(new String[] {"24814", "24815", "24816"}, (h, id) -> {
            ShadowToast.reset();
            h.page.showDialog(3);
            h.idle(0);
            assertNull(id, shadowOf(h.page).getDialogById(3));
            assertEquals(id, "Unable to get track info", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackMenuSharesTheTrack() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.chooseFromMenu(1, 1);
            Intent sent = shadowOf(h.page).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.item(0).title = "Stale";
            h.managerActions.clear();
            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
        });
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        onEachPage(IDS, (h, id) -> {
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
