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
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio24824, Radio24825, Radio92959 and Radio92960 as a user meets them, through
 * {@link RadioPageHarness}. Each test runs its job on every one of the four pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue12Test {
    private static final String[] PAGES = {"24824", "24825", "92959", "92960"};

    private HttpServer server;

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(h.savedList().exists());

            h.reopen();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage(PAGES, (h, id) -> {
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
            assertEquals(stream(id), h.service.getCurrentItem().uri);
            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));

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
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(stream(id), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
        });
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageServedHere() throws Exception {
        server = CacheTestHelper.serveText("/7.html", () -> RadioPageHarness.STATUS_PAGE, null);
        onEachPage(PAGES, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/radio" + id + "/live");
            h.trackInfo(1);
            assertEquals(id, "Local live stream" + NL + NL + "The Band - A Song", infoText(R.id.title_text));
            assertEquals(RadioPageHarness.STATUS_SHOWN, infoText(R.id.shoutcast_text));
        });
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            DataSource asset = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            h.trackInfo(0);
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals("Tone Maker", infoText(R.id.artist_text));
            assertEquals("2024", infoText(R.id.year_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        });
    }

    @Test
    public void trackInfoWithNothingToFetchClosesWithTheFailureToast() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            // As after a rotation that lost the fetch: the progress dialog comes back with no track.
            h.page.showDialog(3);
            h.pump();
            assertNull(id, shadowOf(h.page).getDialogById(3));
            // Each page has its own words for it.
            int toast = id.equals("24824") ? R.string.error_could_not_get_selected_item
              : id.equals("24825") ? R.string.error_unable_to_get_track_info : R.string.unable_to_get_track_info;
            assertEquals(id, h.app.getString(toast), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackMenuAndToolbarShareTheTrack() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.chooseFromMenu(1, 1);
            Intent send = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), send.getStringExtra(Intent.EXTRA_TEXT));

            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.share);
            send = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, "Listening to Tuning tone", send.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheListWhilePlayingGoesOn() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.tap(1);
            h.managerActions.clear();
            shadowOf(h.page).clickMenuItem(R.id.refresh);
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertTrue(h.service.isPlaying());
            assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
            assertEquals("Playing", h.rowState(1));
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
            assertEquals(id, "0:03", h.text(R.id.time_current));
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            assertEquals(View.GONE, h.visibility(R.id.pause));
            assertEquals(id, "Paused", h.rowState(1));
            assertTrue(h.service.getPlaylist().isCurrentIndex(1));
        });
    }
}
