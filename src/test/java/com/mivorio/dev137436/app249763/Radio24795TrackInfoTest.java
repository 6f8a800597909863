/*
 * Tests the track info dialog on Radio24795, reached through a row's long-press menu. serve runs a
 * local HttpServer and points row 1 at it, recording each request's path and User-Agent. With hold
 * set, responses wait on the release latch, which lets a test cancel a fetch that is still under
 * way. tearDown opens the latch before stopping the server, so a held handler can answer and exit.
 */
package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.infoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Track info on Radio24795 as a user asks for it: a long press on a row, then "Track info" in the
 * menu. The live stream's server is served from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio24795TrackInfoTest {
    /**
     * Comma-separated status fields; the song is everything after the sixth comma, so "The Band -
     * A Song, Live" keeps its own comma.
     */
    private static final String STATUS_PAGE = "<html><head></head><body>7,1,25,500,5,128,The Band - A Song, Live</body></html>";

    private Application app;
    private RadioPageHarness<Radio24795> h;
    private Radio24795 page;
    private HttpServer server;
    /**
     * Filled by the server's handler thread as each request arrives.
     */
    private final List<String> requests = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        h = new RadioPageHarness<>(Radio24795.class, Radio24795_PlaylistManager.class);
        app = h.app;
        // The page is open and its list loaded before every test.
        page = h.open();
    }

    @After
    public void tearDown() {
        // Release first, so a handler still held returns before the server stops.
        release.countDown();
        CacheTestHelper.stop(server);
    }

    /** Serves body as the stream server's pages; the live track is pointed at it. */
    private void serve(final String body, final boolean hold) throws Exception {
        // Port 0 lets the system choose a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                if (hold) {
                    // A held response waits for the latch, at most ten seconds.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Row 1's item is changed in place, so the fetch goes to this server instead of the
        // stream's port.
        h.item(1).uri = CacheTestHelper.url(server, "/radio24795/live");
    }

    @Test
    public void liveStreamShowsListenersBitrateAndSong() throws Exception {
        serve(STATUS_PAGE, false);
        h.trackInfo(1);
        // One request, for /7.html, sent with a Mozilla/5.0 User-Agent.
        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        // The title view shows the track title, a blank line, then the song from the status page.
        assertEquals("Local live stream" + NL + NL + "The Band - A Song, Live", infoText(R.id.title_text));
        assertEquals(RadioPageHarness.STATUS_SHOWN, infoText(R.id.shoutcast_text));
        assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());
    }

    @Test
    public void badStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // A page without the comma list counts as a bad status page.
        serve("<html><body>It works!</body></html>", false);
        h.trackInfo(1);
        assertEquals("Local live stream", infoText(R.id.title_text));
        assertEquals("A stream served on this machine, port 8795", infoText(R.id.description_text));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        h.trackInfo(1);
        assertEquals("Local live stream", infoText(R.id.title_text));
        // Still one request: the second ask shows the same info without fetching again.
        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // tone makes asset sources match by offset, so the tags added here attach to row 0's
        // bundled file.
        DataSource asset = RadioPageHarness.tone("24795");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        h.trackInfo(0);
        assertEquals("Tuning tone", infoText(R.id.title_text));
        assertEquals("Tone Maker", infoText(R.id.artist_text));
        assertEquals("Tuning", infoText(R.id.album_text));
        assertEquals("2024", infoText(R.id.year_text));
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void progressWithNothingToFetchClosesWithUnableToGetTrackInfo() throws Exception {
        // A progress dialog that comes back with nothing left to fetch, as after its result was
        // lost, is closed with the message.
        page.showDialog(3);
        // The progress dialog finds nothing pending, closes itself and shows the toast.
        h.pump();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(page).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        serve(STATUS_PAGE, true);
        h.chooseFromMenu(1, 0);
        // Polls for up to 5 s until the server has the request, so the fetch is held mid-way.
        for (int i = 0; i < 500 && requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The task is kept before cancelling, to check its state afterwards.
        TrackInfoTask task = page.currentTask;
        progress.cancel();
        h.pump();
        // Releasing the server lets the background work finish, so the task can reach FINISHED.
        release.countDown();
        waitFor(task);
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(page).getDialogById(3));
        // No info dialog follows the cancelled fetch.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(page.pendingItem);
    }

    private void waitFor(TrackInfoTask task) throws Exception {
        // Runs the main looper every 10 ms, at most 500 times, so the task's completion callback
        // is delivered.
        for (int i = 0; task != null && i < 500 && task.getStatus() != android.os.AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View infoView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }
}
