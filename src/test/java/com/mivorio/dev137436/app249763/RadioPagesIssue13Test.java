package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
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
import java.time.Duration;

/**
 * Radio24808, Radio24810, Radio24820 and Radio24822 as a user meets them, each job run on each
 * page through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue13Test {
    private static final Class<?>[][] PAGES = {
        {Radio24808.class, Radio24808_PlaylistManager.class},
        {Radio24810.class, Radio24810_PlaylistManager.class},
        {Radio24820.class, Radio24820_PlaylistManager.class},
        {Radio24822.class, Radio24822_PlaylistManager.class},
    };
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;

    /** The pages each job runs on; RadioPagesIssue14Test runs the same jobs on its own. */
    Class<?>[][] pages() {
        return PAGES;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static RadioPageHarness<Activity> open(Class<?>[] page) throws Exception {
        RadioPageHarness<Activity> h = new RadioPageHarness<>((Class<Activity>)page[0],
          (Class<? extends IntentService>)page[1]);
        h.open();
        return h;
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        for (Class<?>[] page : pages()) {
            String name = page[0].getSimpleName();
            RadioPageHarness<Activity> h = open(page);
            assertEquals(name, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(name, new File(h.app.getFilesDir(), name + "_playlist.json").exists());

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals(name, "[LOAD]", h.managerActions.toString());
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        for (Class<?>[] page : pages()) {
            RadioPageHarness<Activity> h = open(page);
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals("Tuning tone", h.text(R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals("0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(h.service.isPaused());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            h.click(R.id.play);
            assertTrue(h.service.isPlaying());
            assertEquals("0:02", h.text(R.id.time_current));

            h.click(R.id.next);
            assertEquals("Local live stream", h.text(R.id.track_title));
            assertEquals("Playing", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            h.click(R.id.prev);
            assertEquals("Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(h.service.isStopped());
            assertEquals("", h.text(R.id.track_title));
            assertEquals("0:00", h.text(R.id.time_current));
        }
    }

    @Test
    public void refreshRebuildsTheListAndPlaybackGoesOnWithIt() throws Exception {
        for (Class<?>[] page : pages()) {
            RadioPageHarness<Activity> h = open(page);
            h.row(1).performClick();
            h.pump();
            AudioItem before = h.service.getCurrentItem();
            h.managerActions.clear();

            assertTrue(shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals("[EXPAND]", h.managerActions.toString());
            AudioItem rebuilt = ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1);
            assertNotSame(before, rebuilt);
            assertSame(rebuilt, h.service.getPlaylist().getItem(1));
            assertEquals("Playing", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        String url = serve("<html><body>7,1,25,500,5,128,The Band - A Song</body></html>");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (Class<?>[] page : pages()) {
            RadioPageHarness<Activity> h = open(page);
            String asset = "asset at " + h.app.getAssets().openFd(page[0].getSimpleName().toLowerCase() + "_tone.wav")
              .getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset),
              MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri = url;

            Dialog info = askTrackInfo(h, 1);
            assertEquals("Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals("Online" + NL + "Listeners: 7 (5 unique)" + NL + "Peak listeners: 25" + NL
              + "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            info.dismiss();

            info = askTrackInfo(h, 0);
            assertEquals("Tuning tone", text(info, R.id.title_text));
            assertEquals("Tone Maker", text(info, R.id.artist_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void progressDialogWithoutItsFetchClosesWithUnableToGetTrackInfo() throws Exception {
        for (Class<?>[] page : pages()) {
            // The progress dialog as the system shows it again after a rotation, while the fetch
            // went with the old page.
            RadioPageHarness<Activity> h = open(page);
            h.page.showDialog(3);
            h.pump();
            assertNull(shadowOf(h.page).getDialogById(3));
            assertEquals(page[0].getSimpleName(), h.app.getString(R.string.unable_to_get_track_info),
              ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /** Serves body as every page of a stream's server. */
    private String serve(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Long-presses a row, picks "Track info" from its menu and waits for the info dialog. */
    private static Dialog askTrackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        h.row(position).performLongClick();
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
        h.pump();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog info = shadowOf(h.page).getDialogById(2);
            if (info != null && info.isShowing()) {
                return info;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info for " + h.page.getClass().getSimpleName());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
