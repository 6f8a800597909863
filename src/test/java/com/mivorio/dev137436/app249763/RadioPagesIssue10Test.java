package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Radio24814, Radio24815, Radio24816 and Radio24817 as a user meets them, through
 * {@link RadioPageHarness}; each test runs its job on every page.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue10Test {
    private static final int[] IDS = {24814, 24815, 24816, 24817};
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static RadioPageHarness<Activity> harness(int id) throws Exception {
        Class<Activity> page = (Class<Activity>)Class.forName("com.mivorio.dev137436.app249763.Radio" + id);
        Class<? extends IntentService> manager = (Class<? extends IntentService>)Class.forName(page.getName() + "_PlaylistManager");
        return new RadioPageHarness<>(page, manager);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            assertEquals(id + "", "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json").exists());

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals(id + "", "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals("Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void staleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.controller.pause().stop().destroy();
            h.pump();
            File saved = new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json");
            String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
            Files.write(saved.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo)
              .getBytes(StandardCharsets.UTF_8));
            h.managerActions.clear();
            h.open();
            assertEquals(id + "", "[LOAD, EXPAND]", h.managerActions.toString());

            h.controller.pause().stop().destroy();
            h.pump();
            Files.write(saved.toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
            h.managerActions.clear();
            h.open();
            assertEquals(id + "", "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.click(R.id.play);
            assertTrue(id + "", h.service.isPlaying());
            assertEquals("Tuning tone", h.text(R.id.track_title));
            idle(2100);
            assertEquals(id + "", "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.pause).getVisibility());

            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));
            assertEquals("Playing", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals(id + "", "", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id + "", Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", prefs(h).getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", prefs(h).getString("PLAYLIST_MODE", null));
            // Shuffle never takes the playing track again, so of two it takes the other.
            h.click(R.id.next);
            assertEquals("Local live stream", h.service.getCurrentItem().title);

            // In order, repeat all goes on from the last track to the first.
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id + "", "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", prefs(h).getString("PLAYLIST_MODE", null));
            // The repeat button of the controls sets repeat one.
            h.click(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, h.service.getPlaylist().repeatMode);
            assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>7,1,25,500,5,128,The Band - A Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String nl = System.getProperty("line.separator");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri =
              "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            trackMenu(h, 1, 0);
            assertEquals(id + "", "Local live stream" + nl + nl + "The Band - A Song", infoText(h, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 25" + nl
              + "Max listeners: 500" + nl + "Bitrate: 128 kbps", infoText(h, R.id.shoutcast_text));
            // Robolectric prepares a managed dialog only when it creates it, so the shown one is
            // removed before the next.
            ShadowDialog.getLatestDialog().dismiss();
            h.page.removeDialog(2);

            DataSource asset = DataSource.toDataSource("asset at "
              + h.app.getAssets().openFd("radio" + id + "_tone.wav").getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            trackMenu(h, 0, 0);
            assertEquals(id + "", "Tuning tone", infoText(h, R.id.title_text));
            assertEquals("Tone Maker", infoText(h, R.id.artist_text));
            assertEquals("2024", infoText(h, R.id.year_text));
            assertEquals("One second of A440, bundled with the app", infoText(h, R.id.description_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        }
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        final int[] requests = {0};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests[0]++;
            byte[] body = "It works!".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri =
              "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            requests[0] = 0;
            for (int ask = 0; ask < 2; ask++) {
                trackMenu(h, 1, 0);
                assertEquals(id + "", "Local live stream", infoText(h, R.id.title_text));
                assertEquals("A stream served on this machine, port 88" + (id % 100), infoText(h, R.id.description_text));
                assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
                ShadowDialog.getLatestDialog().dismiss();
                h.page.removeDialog(2);
            }
            assertEquals(id + "", 1, requests[0]);
        }
    }

    @Test
    public void progressWithNothingToFetchClosesWithUnableToGetTrackInfo() throws Exception {
        // Radio24817's message (TrackInfoErrorRunnable.3) stays out of the build.
        for (int id : new int[] {24814, 24815, 24816}) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ShadowToast.reset();
            h.page.showDialog(3);
            idle(0);
            assertNull(id + "", shadowOf(h.page).getDialogById(3));
            assertEquals(id + "", "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void trackMenuSharesTheTrack() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            trackMenu(h, 1, 1);
            Intent sent = shadowOf(h.page).getNextStartedActivity();
            assertEquals(id + "", Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Local live stream http://127.0.0.1:88" + (id % 100) + "/radio" + id + "/live",
              sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(0).title = "Stale";
            h.managerActions.clear();
            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id + "", "[EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
        }
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        for (int id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.row(1).performClick();
            h.pump();
            idle(3100);
            h.click(R.id.pause);

            h.controller.recreate();
            h.page = h.controller.get();
            h.pump();
            assertEquals(id + "", "Local live stream", h.text(R.id.track_title));
            assertEquals("0:03", h.text(R.id.time_current));
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            assertEquals("Paused", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            assertTrue(h.service.getPlaylist().isCurrentIndex(1));
        }
    }

    private static android.content.SharedPreferences prefs(RadioPageHarness<Activity> h) {
        return h.app.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Long-presses a row, picks an entry of its menu (0 track info, 1 share) and waits for the result. */
    private static void trackMenu(RadioPageHarness<Activity> h, int row, int entry) throws Exception {
        h.row(row).performLongClick();
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(entry);
        // The fetch runs in the background until the info dialog shows.
        for (int i = 0; i < 500 && entry == 0; i++) {
            idle(0);
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown.isShowing() && shown.findViewById(R.id.title_text) != null) {
                break;
            }
            Thread.sleep(10);
        }
        idle(0);
    }

    private static String infoText(RadioPageHarness<Activity> h, int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView)dialog.findViewById(viewId);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
