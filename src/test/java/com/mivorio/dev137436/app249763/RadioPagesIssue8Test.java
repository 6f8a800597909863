package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio24803, Radio24804, Radio24806 and Radio24807 as a user meets them, through
 * {@link RadioPageHarness}: each job is run on every page in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue8Test {
    private static final Class<?>[][] PAGES = {
            {Radio24803.class, Radio24803_PlaylistManager.class},
            {Radio24804.class, Radio24804_PlaylistManager.class},
            {Radio24806.class, Radio24806_PlaylistManager.class},
            {Radio24807.class, Radio24807_PlaylistManager.class},
    };

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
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

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            assertEquals(page[0].getSimpleName(), "LOAD", h.managerActions.get(0));
            assertTrue(h.managerActions.contains("EXPAND"));
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(new File(h.app.getFilesDir(), "Radio" + id(page) + "_playlist.json").exists());

            h.controller.pause().stop().destroy();
            h.pump();
            h.managerActions.clear();
            h.open();
            assertEquals("LOAD", h.managerActions.get(0));
            assertFalse(page[0].getSimpleName(), h.managerActions.contains("EXPAND"));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        }
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            AudioService service = h.service;
            String name = page[0].getSimpleName();
            h.open();
            h.click(R.id.play);
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Tuning tone", h.text(R.id.track_title));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals(name, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(name, service.isPaused());
            assertEquals(View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            // The paused time blinks; playing again shows it steadily.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
            assertEquals(name, View.INVISIBLE, h.page.findViewById(R.id.time_current).getVisibility());
            h.click(R.id.play);
            assertTrue(name, service.isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MILLIS));
            assertEquals(name, View.VISIBLE, h.page.findViewById(R.id.time_current).getVisibility());

            h.click(R.id.next);
            assertEquals(name, "Local live stream", h.text(R.id.track_title));
            h.click(R.id.prev);
            assertEquals(name, "Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(name, service.isStopped());
            assertEquals(name, "", h.text(R.id.track_title));
            assertEquals(name, "0:00", h.text(R.id.time_current));
            h.click(R.id.play);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(name, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            h.click(R.id.stop);
        }
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", prefs(h).getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", prefs(h).getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(name, "Local live stream", h.service.getCurrentItem().title);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(name, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", prefs(h).getString("PLAYLIST_MODE", null));
            h.click(R.id.stop);
        }
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        String status = serve("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri = status;
            View info = trackInfo(h, 1);
            assertEquals(name, "Local live stream\n\nBand - Song", text(info, R.id.title_text));
            assertTrue(name, text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)\n"));

            AssetFileDescriptor descriptor = h.app.getAssets().openFd("radio" + id(page) + "_tone.wav");
            DataSource source = DataSource.toDataSource("asset at " + descriptor.getStartOffset());
            descriptor.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            info = trackInfo(h, 0);
            assertEquals(name, "Tuning tone", text(info, R.id.title_text));
            assertEquals(name, "Tone maker", text(info, R.id.artist_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void aFailedStatusFetchShowsTheTrackAloneAndIsNotRetried() throws Exception {
        String notStatus = serve("<html><body>It works!</body></html>");
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            requests.clear();
            ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1).uri = notStatus;
            View info = trackInfo(h, 1);
            assertEquals(name, "Local live stream", text(info, R.id.title_text));
            assertEquals(name, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(name, "[/7.html]", requests.toString());
            // The page remembers the address that gave no status page and does not ask it again.
            trackInfo(h, 1);
            assertEquals(name, "[/7.html]", requests.toString());
        }
    }

    @Test
    public void aProgressDialogWithNothingToFetchCloses() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            ShadowToast.reset();
            // As after its result was lost: the dialog comes back with no track to ask about.
            h.page.showDialog(3);
            h.pump();
            assertNull(name, shadowOf(h.page).getDialogById(3));
            // Radio24807's copy of the message's runnable stays out of the build (README).
            assertEquals(name, page[0] == Radio24807.class ? null : h.app.getString(R.string.unable_to_get_track_info),
              ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void soundEntriesSetTheTrackAndRefuseTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // As shipped, the pages keep these entries switched off (README); the test switches them on.
            for (Field field : page[0].getDeclaredFields()) {
                if (field.getName().matches("(ringtone|notification|notificationSound|alarm|alarmSound)(Allowed|Enabled)"
                  + "|canSet(Ringtone|Notification|Alarm)")) {
                    field.setAccessible(true);
                    field.setBoolean(h.page, true);
                }
            }
            byte[] tone = readAll(h.app.getAssets().open("radio" + id(page) + "_tone.wav"));
            int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
              R.string.audio_context_menu_alarm_sound};
            String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
            for (int i = 0; i < titles.length; i++) {
                h.page.onContextItemSelected(contextItem(h, 0, titles[i]));
                CacheTestHelper.runStartedServices();
                assertArrayEquals(name + " " + settings[i], tone,
                  readAll(resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, settings[i])))));
            }
            h.page.onContextItemSelected(contextItem(h, 1, R.string.audio_context_menu_alarm_sound));
            assertEquals(name, h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.alarm_sound)),
              ShadowToast.getTextOfLatestToast());
            assertNull(name, shadowOf(h.app).getNextStartedService());
        }
    }

    @Test
    public void downloadAndDeleteByTheirMenuGroupsFillAndEmptyTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] file = new byte[100000];
        Arrays.fill(file, (byte)5);
        server = CacheTestHelper.serve(file, "audio/wav", null);
        String remote = CacheTestHelper.url(server, "/remote.wav");
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(h.app, AudioCacheService.class),
              new ComponentName(h.app, AudioCacheService.class), cache.onBind(null));
            h.open();
            AudioItem track = ((PlaylistAdapter)h.recycler().getAdapter()).getItem(1);
            track.uri = remote;
            track.type = AudioItem.Type.REMOTE;
            // The track menus offer no download entries (README), so they are chosen by group id.
            h.page.onContextItemSelected(new RoboMenu(h.page).add(12, 1, 0, ""));
            CacheTestHelper.runStartedServices();
            assertTrue(name, cache.isDownloaded(remote));
            File cached = new File(cache.getCachePath(remote));
            assertArrayEquals(name, file, Files.readAllBytes(cached.toPath()));

            h.page.onContextItemSelected(new RoboMenu(h.page).add(19, 1, 0, ""));
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertFalse(name, cached.exists());
        }
    }

    @Test
    public void shareFromTheTrackMenuSendsTheTrack() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            assertTrue(h.page.onContextItemSelected(contextItem(h, 1, R.string.audio_context_menu_share)));
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(page[0].getSimpleName(), "Listening to Local live stream http://127.0.0.1:88"
              + id(page).substring(3) + "/radio" + id(page) + "/live", sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void refreshRebuildsTheList() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            h.open();
            h.managerActions.clear();
            shadowOf(h.page).clickMenuItem(R.id.refresh);
            h.pump();
            assertTrue(page[0].getSimpleName(), h.managerActions.contains("EXPAND"));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
        }
    }

    @Test
    public void comesBackInTheSameStateAfterRotation() throws Exception {
        for (Class<?>[] page : PAGES) {
            RadioPageHarness<Activity> h = harness(page);
            String name = page[0].getSimpleName();
            h.open();
            h.row(1).performClick();
            h.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            h.click(R.id.pause);

            h.controller.recreate();
            h.page = h.controller.get();
            h.pump();
            assertEquals(name, "Local live stream", h.text(R.id.track_title));
            assertEquals(name, "0:03", h.text(R.id.time_current));
            assertEquals(name, View.VISIBLE, h.page.findViewById(R.id.play).getVisibility());
            assertEquals(name, View.GONE, h.page.findViewById(R.id.pause).getVisibility());
            assertEquals(name, "Paused", ((TextView)h.row(1).findViewById(R.id.row_state)).getText().toString());
            h.click(R.id.stop);
        }
    }

    /** Picks the row's track-info entry and waits for the info dialog; returns its view. */
    private static View trackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes.
        h.page.removeDialog(2);
        ShadowDialog.reset();
        h.page.onContextItemSelected(contextItem(h, position, R.string.audio_context_menu_track_info));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info for row " + position);
    }

    /** The row's context menu as the page fills it, and its entry with the given title. */
    static MenuItem contextItem(RadioPageHarness<?> h, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.page);
        h.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(h.page.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + h.page.getString(title) + " in the menu of row " + position);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static String text(View view, int id) {
        return ((TextView)view.findViewById(id)).getText().toString();
    }

    private String serve(final String body) throws Exception {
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private static android.content.SharedPreferences prefs(RadioPageHarness<?> h) {
        return h.app.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }
}
