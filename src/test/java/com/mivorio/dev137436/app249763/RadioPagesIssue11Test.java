package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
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
import java.util.concurrent.CountDownLatch;

/**
 * The pages of issue 11 (Radio24818, Radio24819, Radio24821, Radio24823) as a user meets them,
 * each job run across the four pages through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue11Test {
    private static final String[] IDS = {"24818", "24819", "24821", "24823"};
    private static final String STATUS_PAGE = "<html><body>7,1,25,500,5,128,The Band - A Song</body></html>";
    // The track menu's cache entries, which the pages' menus don't list; the test chooses them.
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_DELETE = 19;

    private HttpServer server;
    private volatile String served;
    private final List<String> requests = new ArrayList<>();
    private DataSource played;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> page(String id) throws Exception {
        return (Class<Activity>)Class.forName(RadioPagesIssue11Test.class.getPackage().getName() + ".Radio" + id);
    }

    @SuppressWarnings("unchecked")
    private static RadioPageHarness<Activity> harness(String id) throws Exception {
        return new RadioPageHarness<>(page(id),
          (Class<? extends IntentService>)Class.forName(page(id).getName() + "_PlaylistManager"));
    }

    private static String stream(String id) {
        return "http://127.0.0.1:8" + id.substring(2) + "/radio" + id + "/live";
    }

    private static void close(RadioPageHarness<Activity> h) throws Exception {
        h.controller.pause().stop().destroy();
        h.pump();
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, "Local live stream", h.rowTitle(1));
            assertTrue(id, new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json").exists());
            close(h);
            h.managerActions.clear();
            h.open();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertEquals(id, "Local live stream", h.rowTitle(1));
            close(h);
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        for (String id : IDS) {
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
            assertEquals(id, View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            assertEquals(id, View.VISIBLE, h.page.findViewById(R.id.pause).getVisibility());

            h.click(R.id.next);
            assertEquals(id, stream(id), service.getCurrentItem().uri);
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            h.click(R.id.prev);
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(id, service.isStopped());
            assertEquals(id, "", h.text(R.id.track_title));
            assertEquals(id, "0:00", h.text(R.id.time_current));
            // Once stopped, the page holds its seek bar, which then follows the position.
            h.click(R.id.play);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            close(h);
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheListAndAreKept() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            AudioService service = h.service;
            h.open();
            h.click(R.id.play);
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all));
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            SharedPreferences prefs = h.app.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity",
              Context.MODE_PRIVATE);
            assertEquals(id, "ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
            assertEquals(id, "SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, stream(id), service.getCurrentItem().uri);

            // In order again, with repeat all the last track goes on to the first.
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", service.getCurrentItem().title);
            assertEquals(id, "SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(id, "OFF", prefs.getString("REPEAT_MODE", null));
            close(h);
        }
    }

    @Test
    public void aTappedTrackPlaysAndComesBackInTheSameStateAfterRotation() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.row(1).performClick();
            h.pump();
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);
            assertEquals(id, "Playing", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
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
            assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
            close(h);
        }
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(0).title = "Stale";
            h.managerActions.clear();
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", ((PlaylistAdapter)h.recycler().getAdapter()).getItem(0).title);
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            close(h);
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = served.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String nl = System.getProperty("line.separator");
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri =
              "http://127.0.0.1:" + server.getAddress().getPort() + "/radio" + id + "/live";
            served = STATUS_PAGE;
            requests.clear();
            Dialog info = askTrackInfo(h, 1);
            assertEquals(id, "[/7.html]", requests.toString());
            assertEquals(id, "Local live stream" + nl + nl + "The Band - A Song", text(info, R.id.title_text));
            assertEquals(id, "Online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 25" + nl
              + "Max listeners: 500" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            closeInfo(h, info);

            served = "It works!";
            info = askTrackInfo(h, 1);
            assertEquals(id, "Local live stream", text(info, R.id.title_text));
            assertEquals(id, "A stream served on this machine, port 8" + id.substring(2),
              text(info, R.id.description_text));
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            closeInfo(h, info);
            info = askTrackInfo(h, 1);
            assertEquals(id, "Local live stream", text(info, R.id.title_text));
            assertEquals(id, 2, requests.size());
            closeInfo(h, info);
            close(h);
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledTrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            DataSource asset = DataSource.toDataSource("asset at "
              + h.app.getAssets().openFd("radio" + id + "_tone.wav").getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            h.open();
            Dialog info = askTrackInfo(h, 0);
            assertEquals(id, "Tuning tone", text(info, R.id.title_text));
            assertEquals(id, "Tone Maker", text(info, R.id.artist_text));
            assertEquals(id, "Tuning", text(info, R.id.album_text));
            assertEquals(id, "2024", text(info, R.id.year_text));
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            closeInfo(h, info);
            close(h);
        }
    }

    @Test
    public void aProgressDialogWithNothingToFetchClosesWithItsToast() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            // As after a rotation that lost the fetch's result: the progress dialog comes back
            // with nothing to fetch.
            ShadowToast.reset();
            h.page.showDialog(3);
            h.pump();
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertEquals(id, h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            close(h);
        }
    }

    @Test
    public void theTrackMenuOffersTrackInfoAndShareAndTheToolbarSharesWhatPlays() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            h.open();
            h.row(1).performLongClick();
            AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
            // Ringtone, notification and alarm are switched off on these pages.
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
                items.add(menu.getListView().getAdapter().getItem(i).toString());
            }
            assertEquals(id, "[Track info, Share]", items.toString());
            shadowOf(menu).clickOnItem(1);
            Intent send = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, send.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), send.getStringExtra(Intent.EXTRA_TEXT));

            h.click(R.id.play);
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.share));
            send = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, "Listening to Tuning tone", send.getStringExtra(Intent.EXTRA_TEXT));
            close(h);
        }
    }

    @Test
    public void downloadFillsTheCacheThePlayerPlaysFromAndDeleteEmptiesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = CacheTestHelper.serve(new byte[200000], "audio/wav", null);
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            String remote = openWithRemoteTrack(h, id);
            AudioCacheService cache = cacheOf(h);
            choose(h, GROUP_DOWNLOAD, 2);
            assertTrue(id, cache.isDownloaded(remote));
            File file = new File(cache.getCachePath(remote));
            assertEquals(id, 200000, file.length());

            h.row(2).performClick();
            run(h);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, DataSource.toDataSource(file.getPath()), played);

            choose(h, GROUP_DELETE, 2);
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertTrue(id, !file.exists());
            close(h);
        }
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : IDS) {
            CountDownLatch release = new CountDownLatch(1);
            server = CacheTestHelper.serve(new byte[4 << 20], "audio/wav", release);
            RadioPageHarness<Activity> h = harness(id);
            String remote = openWithRemoteTrack(h, id);
            AudioCacheService cache = cacheOf(h);
            h.page.onContextItemSelected(new RoboMenu(h.page).add(GROUP_DOWNLOAD, 2, 0, ""));
            // FileDownloader runs on its own thread while the test watches.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
              shadowOf(h.app).getNextStartedService()).create().startCommand(0, 1);
            File part = new File(cache.getCachePath(remote) + ".part");
            CacheTestHelper.waitFor(() -> part.length() > 0);

            h.page.onContextItemSelected(new RoboMenu(h.page).add(GROUP_CANCEL, 2, 0, ""));
            downloader.withIntent(shadowOf(h.app).getNextStartedService()).startCommand(0, 2);
            release.countDown();
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper)looper.get(downloader.get())).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(id, CacheItem.CacheState.CANCELLED, cache.getCacheItem(remote).state);
            assertTrue(id, !part.exists() && !new File(cache.getCachePath(remote)).exists());
            downloader.destroy();
            server.stop(0);
            close(h);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromTheBundledTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
          RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        for (String id : IDS) {
            RadioPageHarness<Activity> h = harness(id);
            open(h, id);
            // The pages ship with their sound entries switched off; the test switches them on.
            for (Field field : h.page.getClass().getDeclaredFields()) {
                if (field.getName().matches("(ringtone|notification|alarm)(Enabled|Allowed)")) {
                    field.setAccessible(true);
                    field.setBoolean(h.page, true);
                }
            }
            choose(h, 1, 0);
            choose(h, 2, 0);
            choose(h, 3, 0);
            ContentResolver resolver = h.app.getContentResolver();
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
              Settings.System.ALARM_ALERT}) {
                assertArrayEquals(id + " " + setting, tone,
                  readAll(resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, setting)))));
            }
            close(h);
        }
    }

    /** Opens the page and runs what it started, the cache's services included. */
    private void open(RadioPageHarness<Activity> h, String id) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        h.controller = Robolectric.buildActivity(page(id)).setup();
        h.page = h.controller.get();
        run(h);
    }

    /** Opens the page once to save its list, adds a track served by the test as row 2 and opens it again. */
    private String openWithRemoteTrack(RadioPageHarness<Activity> h, String id) throws Exception {
        String remote = CacheTestHelper.url(server, "/radio" + id + "/remote.wav");
        open(h, id);
        close(h);
        File saved = new File(h.app.getFilesDir(), "Radio" + id + "_playlist.json");
        JSONObject list = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        list.getJSONArray("items").put(new JSONObject().put("uri", remote).put("title", "Remote tone").put("type", "REMOTE"));
        Files.write(saved.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        open(h, id);
        return remote;
    }

    /** Runs what the page started as the system would: AudioService's requests and the IntentServices. */
    private static void run(RadioPageHarness<Activity> h) throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(h.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                h.service.onStartCommand(intent, 0, round);
            } else {
                CacheTestHelper.runIntentService(intent);
            }
        }
    }

    /** Chooses an entry of the track menu by its group id, as the menu would. */
    private static void choose(RadioPageHarness<Activity> h, int group, int row) throws Exception {
        h.page.onContextItemSelected(new RoboMenu(h.page).add(group, row, 0, ""));
        run(h);
    }

    private static AudioCacheService cacheOf(RadioPageHarness<Activity> h) throws Exception {
        Field field = h.page.getClass().getDeclaredField("audioCacheService");
        field.setAccessible(true);
        return (AudioCacheService)field.get(h.page);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Long-presses a row, picks "Track info" from its menu and waits for the info dialog, shown
     * after the menu and the progress dialog.
     */
    private static Dialog askTrackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        int shown = ShadowDialog.getShownDialogs().size();
        h.row(position).performLongClick();
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        for (int i = 0; i < 500; i++) {
            h.pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (ShadowDialog.getShownDialogs().size() >= shown + 3 && dialog.isShowing()
              && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info for row " + position);
    }

    /**
     * Closes the info dialog. Robolectric prepares a managed dialog only when it builds it, where
     * a device prepares it on every show, so the dialog is also dropped for the next ask.
     */
    private static void closeInfo(RadioPageHarness<Activity> h, Dialog info) {
        info.dismiss();
        h.page.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
