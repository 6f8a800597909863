package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.readAll;
import static com.mivorio.dev137436.app249763.CacheTestHelper.sound;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio24803, Radio24804, Radio24806 and Radio24807 as a user meets them, through
 * {@link RadioPageHarness}: each job is run on every page in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue8Test {
    private static final String[] PAGES = {"24803", "24804", "24806", "24807"};

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            assertEquals(id, "LOAD", h.managerActions.get(0));
            assertTrue(h.managerActions.contains("EXPAND"));
            assertEquals("Tuning tone", h.rowTitle(0));
            assertEquals("Local live stream", h.rowTitle(1));
            assertTrue(h.savedList().exists());

            h.reopen();
            assertEquals("LOAD", h.managerActions.get(0));
            assertFalse(id, h.managerActions.contains("EXPAND"));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
            assertEquals("Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            AudioService service = h.service;
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));
            h.idle(2100);
            assertEquals(id, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(id, service.isPaused());
            assertEquals(View.VISIBLE, h.visibility(R.id.play));
            // The paused time blinks; playing again shows it steadily.
            h.idle(BlinkTimer.INTERVAL_MILLIS);
            assertEquals(id, View.INVISIBLE, h.visibility(R.id.time_current));
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            h.idle(3 * BlinkTimer.INTERVAL_MILLIS);
            assertEquals(id, View.VISIBLE, h.visibility(R.id.time_current));

            h.click(R.id.next);
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            h.click(R.id.prev);
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));

            h.click(R.id.stop);
            assertTrue(id, service.isStopped());
            assertEquals(id, "", h.text(R.id.track_title));
            assertEquals(id, "0:00", h.text(R.id.time_current));
            h.click(R.id.play);
            h.idle(1100);
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            h.click(R.id.stop);
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.click(R.id.play);
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, h.service.getPlaylist().repeatMode);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
            assertEquals("ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals("SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, "Local live stream", h.service.getCurrentItem().title);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals("SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            h.click(R.id.stop);
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        server = CacheTestHelper.serveText("/", () -> "<html><body>12,1,40,100,9,128,Band - Song</body></html>", requests);
        String status = CacheTestHelper.url(server, "/live");
        onEachPage(PAGES, (h, id) -> {
            h.item(1).uri = status;
            View info = trackInfo(h, 1);
            assertEquals(id, "Local live stream\n\nBand - Song", text(info, R.id.title_text));
            assertTrue(id, text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)\n"));

            ShadowMediaMetadataRetriever.addMetadata(RadioPageHarness.tone(id), MediaMetadataRetriever.METADATA_KEY_ARTIST,
              "Tone maker");
            info = trackInfo(h, 0);
            assertEquals(id, "Tuning tone", text(info, R.id.title_text));
            assertEquals(id, "Tone maker", text(info, R.id.artist_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        });
    }

    @Test
    public void aFailedStatusFetchShowsTheTrackAloneAndIsNotRetried() throws Exception {
        server = CacheTestHelper.serveText("/", () -> "<html><body>It works!</body></html>", requests);
        String notStatus = CacheTestHelper.url(server, "/live");
        onEachPage(PAGES, (h, id) -> {
            requests.clear();
            h.item(1).uri = notStatus;
            View info = trackInfo(h, 1);
            assertEquals(id, "Local live stream", text(info, R.id.title_text));
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(id, "[/7.html]", requests.toString());
            // The page remembers the address that gave no status page and does not ask it again.
            trackInfo(h, 1);
            assertEquals(id, "[/7.html]", requests.toString());
        });
    }

    @Test
    public void aProgressDialogWithNothingToFetchCloses() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            ShadowToast.reset();
            // As after its result was lost: the dialog comes back with no track to ask about.
            h.page.showDialog(3);
            h.pump();
            assertNull(id, shadowOf(h.page).getDialogById(3));
            // Radio24807's copy of the message's runnable stays out of the build (README).
            assertEquals(id, id.equals("24807") ? null : h.app.getString(R.string.unable_to_get_track_info),
              ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void soundEntriesSetTheTrackAndRefuseTheStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onEachPage(PAGES, (h, id) -> {
            shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // As shipped, the pages keep these entries switched off (README); the test switches them on.
            h.switchOn("(ringtone|notification|notificationSound|alarm|alarmSound)(Allowed|Enabled)"
              + "|canSet(Ringtone|Notification|Alarm)");
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
              R.string.audio_context_menu_alarm_sound};
            String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
            for (int i = 0; i < titles.length; i++) {
                h.page.onContextItemSelected(h.menuEntry(0, h.page.getString(titles[i])));
                CacheTestHelper.runStartedServices();
                assertArrayEquals(id + " " + settings[i], tone, sound(settings[i]));
            }
            h.page.onContextItemSelected(h.menuEntry(1, h.page.getString(R.string.audio_context_menu_alarm_sound)));
            assertEquals(id, h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.alarm_sound)),
              ShadowToast.getTextOfLatestToast());
            assertNull(id, shadowOf(h.app).getNextStartedService());
        });
    }

    @Test
    public void downloadAndDeleteByTheirMenuGroupsFillAndEmptyTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] file = new byte[100000];
        Arrays.fill(file, (byte)5);
        server = CacheTestHelper.serve(file, "audio/wav", null);
        String remote = CacheTestHelper.url(server, "/remote.wav");
        onEachPage(PAGES, (h, id) -> {
            AudioCacheService cache = h.cache;
            AudioItem track = h.item(1);
            track.uri = remote;
            track.type = AudioItem.Type.REMOTE;
            // The track menus offer no download entries (README), so they are chosen by group id.
            h.chooseGroup(RadioPageHarness.GROUP_DOWNLOAD, 1);
            CacheTestHelper.runStartedServices();
            assertTrue(id, cache.isDownloaded(remote));
            File cached = new File(cache.getCachePath(remote));
            assertArrayEquals(id, file, Files.readAllBytes(cached.toPath()));

            h.chooseGroup(RadioPageHarness.GROUP_DELETE, 1);
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertFalse(id, cached.exists());
        });
    }

    @Test
    public void shareFromTheTrackMenuSendsTheTrack() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            assertTrue(h.page.onContextItemSelected(h.menuEntry(1, h.page.getString(R.string.audio_context_menu_share))));
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheList() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.managerActions.clear();
            shadowOf(h.page).clickMenuItem(R.id.refresh);
            h.pump();
            assertTrue(id, h.managerActions.contains("EXPAND"));
            assertEquals(2, h.recycler().getAdapter().getItemCount());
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
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
            assertEquals(id, View.GONE, h.visibility(R.id.pause));
            assertEquals(id, "Paused", h.rowState(1));
            h.click(R.id.stop);
        });
    }

    /** Picks the row's track-info entry and waits for the info dialog; returns its view. */
    private static View trackInfo(RadioPageHarness<Activity> h, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes.
        h.page.removeDialog(2);
        ShadowDialog.reset();
        h.page.onContextItemSelected(h.menuEntry(position, h.page.getString(R.string.audio_context_menu_track_info)));
        return RadioPageHarness.waitForInfo().findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        return ((TextView)view.findViewById(id)).getText().toString();
    }
}
