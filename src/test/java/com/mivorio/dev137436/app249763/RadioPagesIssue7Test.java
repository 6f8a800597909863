package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * Radio24794, Radio24796, Radio24799 and Radio24800 as a user meets them, through
 * {@link RadioPageHarness}; each test runs one job on every page. Their track menus offer track
 * info and share (ringtone, notification and alarm are switched off in the pages, and none offers
 * a download).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue7Test {
    private static final Class<?>[][] PAGES = {
        {Radio24794.class, Radio24794_PlaylistManager.class},
        {Radio24796.class, Radio24796_PlaylistManager.class},
        {Radio24799.class, Radio24799_PlaylistManager.class},
        {Radio24800.class, Radio24800_PlaylistManager.class},
    };
    private static final String STATUS_PAGE = "<html><body>7,1,25,500,5,128,The Band - A Song</body></html>";
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static RadioPageHarness<Activity> harness(Class<?>[] page) throws Exception {
        return new RadioPageHarness<>((Class<Activity>)page[0], (Class<? extends IntentService>)page[1]);
    }

    private static String id(Class<?>[] page) {
        return page[0].getSimpleName().substring("Radio".length());
    }

    private static String stream(Class<?>[] page) {
        return "http://127.0.0.1:8" + id(page).substring(2) + "/radio" + id(page) + "/live";
    }

    @Test
    public void listsTracksExpandedFromArraysSavedAndReadBackNextTime() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            assertEquals(id(page), "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(new File(h.app.getFilesDir(), "Radio" + id(page) + "_playlist.json").exists());
            assertEquals("SAVED", h.app.getSharedPreferences("com.mivorio.dev137436.app249763.Radio" + id(page)
              + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals(id(page), "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleTimeAndSeekBarFollow() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            h.row(1).performClick();
            h.pump();
            assertTrue(id(page), h.service.isPlaying());
            assertEquals(stream(page), h.service.getCurrentItem().uri);
            assertEquals("Local live stream", h.text(R.id.track_title));

            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));
            idle(2100);
            assertEquals("0:02", h.text(R.id.time_current));
            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.pause).getVisibility());
            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals("", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
            // Once stopped, the page holds its seek bar, which then follows the position.
            h.click(R.id.play);
            idle(1100);
            assertTrue(id(page), ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeAndAreKept() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id(page), Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            android.content.SharedPreferences prefs = h.app.getSharedPreferences(
              "com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that plays, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(stream(page), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_single);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
            // The live stream's end repeats it.
            idle(61000);
            assertTrue(h.service.isPlaying());
            assertEquals(stream(page), h.service.getCurrentItem().uri);
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusServedOnThisMachine() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = STATUS_PAGE.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri =
              "http://127.0.0.1:" + server.getAddress().getPort() + "/radio" + id(page) + "/live";
            Dialog info = trackInfo(h, 1);
            assertEquals(id(page), "Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 7 (5 unique)" + NL + "Peak listeners: 25" + NL
              + "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void trackInfoShowsTheBundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            DataSource asset = DataSource.toDataSource("asset at "
              + h.app.getAssets().openFd("radio" + id(page) + "_tone.wav").getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            Dialog info = trackInfo(h, 0);
            assertEquals(id(page), "Tuning tone", text(info, R.id.title_text));
            assertEquals("One second of A440, bundled with the app", text(info, R.id.description_text));
            if (page[0] == Radio24794.class) {
                // Radio24794 shows its entries' title and description only, never tags.
                assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            } else {
                assertEquals(id(page), "Tone Maker", text(info, R.id.artist_text));
                assertEquals("2024", text(info, R.id.year_text));
            }
        }
    }

    @Test
    public void trackInfoWithNothingToFetchClosesWithItsToast() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            ShadowToast.reset();
            // The progress dialog coming back with nothing left to fetch, as after its result was
            // lost, is closed; Radio24794 closes it without a word.
            h.page.showDialog(3);
            h.pump();
            assertNull(id(page), shadowOf(h.page).getDialogById(3));
            assertEquals(id(page), page[0] == Radio24794.class ? null : "Unable to get track info",
              ShadowToast.getTextOfLatestToast());
        }
        // Radio24799 tells when a bundled track can't be opened, and still shows its title.
        RadioPageHarness<Activity> h = harness(PAGES[2]);
        h.open();
        ((PlaylistAdapter)h.recycler().getAdapter()).getItem(0).uri = "missing.wav";
        Dialog info = trackInfo(h, 0);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
        assertEquals("Tuning tone", text(info, R.id.title_text));
    }

    @Test
    public void trackMenuAndOptionsMenuShareTheTrack() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            menu(h, 1).clickOnItem(1);
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(id(page), "Listening to Local live stream " + stream(page), sent.getStringExtra(Intent.EXTRA_TEXT));

            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.share);
            sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id(page), "Listening to Tuning tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            PlaylistAdapter adapter = (PlaylistAdapter)h.recycler().getAdapter();
            adapter.getItem(0).title = "Renamed";
            h.managerActions.clear();
            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id(page), "[EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", adapter.getItem(0).title);
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
        }
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            h.row(1).performClick();
            h.pump();
            idle(3100);
            h.click(R.id.pause);

            h.controller.recreate();
            h.page = h.controller.get();
            h.pump();
            assertEquals(id(page), "Local live stream", h.text(R.id.track_title));
            assertEquals("0:03", h.text(R.id.time_current));
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            assertEquals("Paused", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            assertTrue(h.service.getPlaylist().isCurrentIndex(1));
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Long-presses a row; its menu shows as a list dialog. */
    private static org.robolectric.shadows.ShadowAlertDialog menu(RadioPageHarness<Activity> h, int position) {
        h.row(position).performLongClick();
        return shadowOf((AlertDialog)ShadowDialog.getLatestDialog());
    }

    /** Picks "Track info" from a row's menu and waits for the info dialog. */
    private static Dialog trackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        menu(h, position).clickOnItem(0);
        for (int i = 0; i < 500; i++) {
            h.pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
