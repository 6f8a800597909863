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
import android.content.res.AssetFileDescriptor;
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
import java.util.function.BooleanSupplier;

/**
 * Radio24824, Radio24825, Radio92959 and Radio92960 as a user meets them, through
 * {@link RadioPageHarness}. Each test runs its job on every one of the four pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue12Test {
    private static final Object[][] PAGES = {
        {Radio24824.class, Radio24824_PlaylistManager.class, "24824", R.string.error_could_not_get_selected_item},
        {Radio24825.class, Radio24825_PlaylistManager.class, "24825", R.string.error_unable_to_get_track_info},
        {Radio92959.class, Radio92959_PlaylistManager.class, "92959", R.string.unable_to_get_track_info},
        {Radio92960.class, Radio92960_PlaylistManager.class, "92960", R.string.unable_to_get_track_info},
    };

    private interface Job {
        void run(RadioPageHarness<Activity> h, String id, int noFetchToast) throws Exception;
    }

    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static void onEachPage(Job job) throws Exception {
        for (Object[] page : PAGES) {
            RadioPageHarness<Activity> h = new RadioPageHarness<>((Class<Activity>)page[0],
              (Class<? extends IntentService>)page[1]);
            h.open();
            job.run(h, (String)page[2], (Integer)page[3]);
        }
    }

    private static String stream(String id) {
        return "http://127.0.0.1:8" + id.substring(2) + "/radio" + id + "/live";
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage((h, id, toast) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json").exists());

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage((h, id, toast) -> {
            h.click(R.id.play);
            assertTrue(id, h.service.isPlaying());
            assertEquals("Tuning tone", h.text(R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals(id, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.pause).getVisibility());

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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        onEachPage((h, id, toast) -> {
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            android.content.SharedPreferences prefs = h.app.getSharedPreferences(
              "com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
            assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(stream(id), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        });
    }

    @Test
    public void streamTrackInfoShowsTheStatusPageServedHere() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = "<html><body>7,1,25,500,5,128,The Band - A Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        onEachPage((h, id, toast) -> {
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri =
              "http://127.0.0.1:" + server.getAddress().getPort() + "/radio" + id + "/live";
            askTrackInfo(h, 1);
            String nl = System.getProperty("line.separator");
            assertEquals(id, "Local live stream" + nl + nl + "The Band - A Song", infoText(R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 25" + nl
              + "Max listeners: 500" + nl + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
        });
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        onEachPage((h, id, toast) -> {
            DataSource asset;
            try (AssetFileDescriptor fd = h.app.getAssets().openFd("radio" + id + "_tone.wav")) {
                asset = DataSource.toDataSource("asset at " + fd.getStartOffset());
            }
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            askTrackInfo(h, 0);
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals("Tone Maker", infoText(R.id.artist_text));
            assertEquals("2024", infoText(R.id.year_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        });
    }

    @Test
    public void trackInfoWithNothingToFetchClosesWithTheFailureToast() throws Exception {
        onEachPage((h, id, toast) -> {
            // As after a rotation that lost the fetch: the progress dialog comes back with no track.
            h.page.showDialog(3);
            h.pump();
            assertNull(id, shadowOf(h.page).getDialogById(3));
            assertEquals(id, h.app.getString(toast), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void trackMenuAndToolbarShareTheTrack() throws Exception {
        onEachPage((h, id, toast) -> {
            trackMenu(h, 1, 1);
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
        onEachPage((h, id, toast) -> {
            h.row(1).performClick();
            h.pump();
            h.managerActions.clear();
            shadowOf(h.page).clickMenuItem(R.id.refresh);
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertTrue(h.service.isPlaying());
            assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
            assertEquals("Playing", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
        });
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        onEachPage((h, id, toast) -> {
            h.row(1).performClick();
            h.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            h.click(R.id.pause);

            h.controller.recreate();
            h.page = h.controller.get();
            h.pump();
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals(id, "0:03", h.text(R.id.time_current));
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            assertEquals(id, "Paused", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            assertTrue(h.service.getPlaylist().isCurrentIndex(1));
        });
    }

    /** Long-presses a row and picks the given entry of its menu (0 is track info, 1 share). */
    private static void trackMenu(RadioPageHarness<Activity> h, int position, int entry) throws Exception {
        h.row(position).performLongClick();
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(entry);
        h.pump();
    }

    private static void askTrackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        trackMenu(h, position, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView)dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
