package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio24808, Radio24810, Radio24820 and Radio24822 as a user meets them, each job run on each
 * page through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue13Test {
    private HttpServer server;

    /** The pages each job runs on; RadioPagesIssue14Test runs the same jobs on its own. */
    String[] pages() {
        return new String[] {"24808", "24810", "24820", "24822"};
    }

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(pages(), (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(id, h.savedList().exists());

            h.reopen();
            assertEquals(id, "[LOAD]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage(pages(), (h, id) -> {
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals("Tuning tone", h.text(R.id.track_title));
            h.idle(2100);
            assertEquals("0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            assertEquals(View.GONE, h.visibility(R.id.pause));
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals("0:02", h.text(R.id.time_current));

            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));
            assertEquals("Playing", h.rowState(1));
            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals("", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
        });
    }

    @Test
    public void refreshRebuildsTheListAndPlaybackGoesOnWithIt() throws Exception {
        onEachPage(pages(), (h, id) -> {
            h.tap(1);
            AudioItem before = h.service.getCurrentItem();
            h.managerActions.clear();

            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals("[EXPAND]", h.managerActions.toString());
            AudioItem rebuilt = h.item(1);
            assertNotSame(before, rebuilt);
            assertSame(rebuilt, h.service.getPlaylist().getItem(1));
            assertEquals("Playing", h.rowState(1));
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        server = CacheTestHelper.serveText("/", () -> RadioPageHarness.STATUS_PAGE, null);
        String url = CacheTestHelper.url(server, "/live");
        onEachPage(pages(), (h, id) -> {
            ShadowMediaMetadataRetriever.addMetadata(RadioPageHarness.tone(id), MediaMetadataRetriever.METADATA_KEY_ARTIST,
              "Tone Maker");
            h.item(1).uri = url;

            Dialog info = h.trackInfo(1);
            assertEquals("Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals(RadioPageHarness.STATUS_SHOWN, text(info, R.id.shoutcast_text));
            info.dismiss();

            info = h.trackInfo(0);
            assertEquals("Tuning tone", text(info, R.id.title_text));
            assertEquals("Tone Maker", text(info, R.id.artist_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        });
    }

    @Test
    public void progressDialogWithoutItsFetchClosesWithUnableToGetTrackInfo() throws Exception {
        // The progress dialog as the system shows it again after a rotation, while the fetch
        // went with the old page.
        onEachPage(pages(), (h, id) -> {
            h.page.showDialog(3);
            h.pump();
            assertNull(shadowOf(h.page).getDialogById(3));
            assertEquals(id, h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        });
    }

    @Test
    public void upOpensTheHomeScreenAndClosesThePage() throws Exception {
        onEachPage(pages(), (h, id) -> {
            assertTrue(id, shadowOf(h.page).clickMenuItem(android.R.id.home));
            assertEquals(Activity000.class.getName(), shadowOf(h.app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(id, h.page.isFinishing());
        });
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesWithTheirToastsAndKeepThem() throws Exception {
        onEachPage(pages(), (h, id) -> {
            h.click(R.id.play);
            h.click(R.id.indicator_shuffle);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            assertEquals(h.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            h.click(R.id.indicator_shuffle);
            assertEquals(id, Playlist.ShuffleMode.SEQUENTIAL, h.service.getShuffleMode());
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            assertEquals(h.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.ONE_TRACK, h.service.getPlaylist().repeatMode);
            assertEquals("ONE_TRACK", h.prefs().getString("REPEAT_MODE", null));
            assertEquals(h.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            h.click(R.id.indicator_repeat);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(h.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        });
    }
}
