package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Radio24809, Radio24811, Radio24812 and Radio24813 as a user meets them, each job run on every
 * page through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue9Test {
    private static final String[] PAGES = {"24809", "24811", "24812", "24813"};

    @SuppressWarnings("unchecked")
    private static RadioPageHarness<Activity> harness(String id) throws Exception {
        String name = "com.mivorio.dev137436.app249763.Radio" + id;
        return new RadioPageHarness<>((Class<Activity>)Class.forName(name),
          (Class<? extends IntentService>)Class.forName(name + "_PlaylistManager"));
    }

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a SHOUTcast status page at /7.html, or a page that is none, and gives the stream's url. */
    private String serveStatus(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** The entry with this title of the row's context menu, as the page fills it. */
    private static MenuItem trackMenuEntry(RadioPageHarness<Activity> h, int row, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.page);
        h.row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    private static void chooseFromTrackMenu(RadioPageHarness<Activity> h, int row, String title) throws Exception {
        h.page.onContextItemSelected(trackMenuEntry(h, row, title));
        h.pump();
    }

    /** Lets the main looper run until the condition holds, while a fetch runs in the background. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** The text of a view in the track info dialog, or null while it is hidden. */
    private static String infoText(int id) {
        TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Closes the info dialog with its button, as a user does. Robolectric's showDialog prepares a
     * dialog only when it creates it, so the dialog is removed for the next one to be prepared.
     */
    private static void closeInfo(RadioPageHarness<Activity> h) {
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
          .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.page.removeDialog(2);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    private static String stream(String id) {
        return "http://127.0.0.1:8" + id.substring(2) + "/radio" + id + "/live";
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, "Local live stream", h.rowTitle(1));
            assertTrue(id, new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json").exists());

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertEquals(id, "Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            AudioService service = h.service;
            h.open();
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals(id, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(id, service.isPaused());
            assertEquals(id, View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());

            h.click(R.id.next);
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals(id, stream(id), service.getCurrentItem().uri);
            h.click(R.id.prev);
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(id, service.isStopped());
            assertEquals(id, "0:00", h.text(R.id.time_current));
            h.click(R.id.play);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            h.click(R.id.stop);
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            android.content.SharedPreferences prefs = h.app.getSharedPreferences(
              "com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
            assertEquals(id, "ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals(id, "SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals(id, "SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            h.click(R.id.stop);
        }
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.row(1).performClick();
            h.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            h.click(R.id.pause);

            h.controller.recreate();
            h.page = h.controller.get();
            h.pump();
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals(id, "0:03", h.text(R.id.time_current));
            assertEquals(id, View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(id, View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            assertEquals(id, "Paused", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            h.click(R.id.stop);
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        String url = serveStatus("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri = url;
            chooseFromTrackMenu(h, 1, "Track info");
            waitFor(RadioPagesIssue9Test::infoShowing);
            assertEquals(id, "Local live stream\n\nBand - Song", infoText(R.id.title_text));
            assertEquals(id, "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
              infoText(R.id.shoutcast_text));
            assertEquals(id, null, infoText(R.id.artist_text));
            closeInfo(h);

            AssetFileDescriptor asset = h.app.getAssets().openFd("radio" + id + "_tone.wav");
            DataSource source = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            chooseFromTrackMenu(h, 0, "Track info");
            waitFor(RadioPagesIssue9Test::infoShowing);
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals(id, "Tone maker", infoText(R.id.artist_text));
            assertEquals(id, "1999", infoText(R.id.year_text));
            assertEquals(id, null, infoText(R.id.shoutcast_text));
            assertEquals(id, "One second of A440, bundled with the app", infoText(R.id.description_text));
            closeInfo(h);
        }
        assertEquals(4, requests.size());
    }

    @Test
    public void aPageThatIsNoStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
        String url = serveStatus("<html><body>It works!</body></html>");
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri = url;
            requests.clear();
            for (int round = 0; round < 2; round++) {
                chooseFromTrackMenu(h, 1, "Track info");
                waitFor(RadioPagesIssue9Test::infoShowing);
                assertEquals(id, "Local live stream", infoText(R.id.title_text));
                assertEquals(id, null, infoText(R.id.shoutcast_text));
                closeInfo(h);
            }
            assertEquals(id, "[/7.html]", requests.toString());
        }
    }

    @Test
    public void shareFromTheTrackMenuSendsTheTrackAndItsAddress() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            chooseFromTrackMenu(h, 1, "Share");
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, sent.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.managerActions.clear();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).title = "Renamed";
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(id, "Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnTitleAndDescription() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(0).uri = "missing.wav";
            chooseFromTrackMenu(h, 0, "Track info");
            // Robolectric's removeDialog forgets a dialog without closing it.
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertTrue(id, infoShowing());
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals(id, null, infoText(R.id.artist_text));
            assertEquals(id, "One second of A440, bundled with the app", infoText(R.id.description_text));
        }
    }

    @Test
    public void aProgressDialogWithNothingToFetchClosesWithItsToast() throws Exception {
        for (String id : PAGES) {
            // As when the page comes back after its fetch had ended: the progress dialog is
            // prepared with no track to ask about.
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ShadowToast.reset();
            h.page.showDialog(3);
            h.pump();
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertEquals(id, "Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the services a page started, the audio cache's and the IntentServices as the system would. */
    private static void pumpAll(Application app, AudioService audio, AudioCacheService cache) throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, round);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // The page's bind intent is listed too; it runs no command.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, round);
                }
            } else {
                CacheTestHelper.runIntentService(intent);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theTrackMenuDownloadsCancelsAndDeletesThroughTheCache() throws Exception {
        byte[] track = new byte[100000];
        server = CacheTestHelper.serve(track, "audio/wav", null);
        String remote = CacheTestHelper.url(server, "/remote.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : PAGES) {
            CacheTestHelper.reset();
            RadioPageHarness<Activity> h = harness(id);
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(h.app, AudioCacheService.class),
              new ComponentName(h.app, AudioCacheService.class), cache.onBind(null));
            // The page's menu offers no download entries, so a remote track is added to its saved
            // list and the entries are chosen by their group ids: 12 download, 13 cancel, 19 delete.
            h.open();
            h.controller.pause().stop().destroy();
            pumpAll(h.app, h.service, cache);
            File saved = new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json");
            JSONObject list = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            list.getJSONArray("items").put(new JSONObject().put("uri", remote).put("title", "Remote tone").put("type", "REMOTE"));
            Files.write(saved.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
            h.controller = Robolectric.buildActivity((Class<Activity>)h.page.getClass()).setup();
            h.page = h.controller.get();
            pumpAll(h.app, h.service, cache);
            assertEquals(id, "Remote tone", h.rowTitle(2));

            h.page.onContextItemSelected(new RoboMenu(h.page).add(12, 2, 0, ""));
            h.page.onContextItemSelected(new RoboMenu(h.page).add(13, 2, 0, ""));
            Intent cancel = shadowOf(h.app).getAllStartedServices().get(1);
            assertEquals(id, FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(id, remote, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            // The downloader's queue runs the download first; the cancel that follows finds it done.
            pumpAll(h.app, h.service, cache);
            File file = new File(cache.getCachePath(remote));
            assertTrue(id, cache.isDownloaded(remote) && file.length() == track.length);

            h.page.onContextItemSelected(new RoboMenu(h.page).add(19, 2, 0, ""));
            pumpAll(h.app, h.service, cache);
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertTrue(id, !file.exists());
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromABundledTrack() throws Exception {
        for (String id : PAGES) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            // Every page ships with these entries switched off; the test switches them on.
            for (Field field : h.page.getClass().getDeclaredFields()) {
                if (field.getType() == boolean.class && field.getName().matches(".*(Ringtone|Notification|Alarm|ringtone|notification|alarm).*")) {
                    field.setAccessible(true);
                    field.setBoolean(h.page, true);
                }
            }
            shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            for (String entry : new String[]{"Set as ringtone", "Set as notification sound", "Set as alarm sound"}) {
                h.page.onContextItemSelected(trackMenuEntry(h, 0, entry));
                Intent set = shadowOf(h.app).getNextStartedService();
                assertEquals(id, SetRingtoneService.class.getName(), set.getComponent().getClassName());
                CacheTestHelper.runIntentService(set);
            }
            ContentResolver resolver = h.app.getContentResolver();
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
              Settings.System.ALARM_ALERT}) {
                assertArrayEquals(id + setting, tone,
                  readAll(resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, setting)))));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
