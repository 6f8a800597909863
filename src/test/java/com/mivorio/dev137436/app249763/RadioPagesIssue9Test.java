package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.readAll;
import static com.mivorio.dev137436.app249763.CacheTestHelper.sound;
import static com.mivorio.dev137436.app249763.RadioPageHarness.infoShowing;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static com.mivorio.dev137436.app249763.RadioPageHarness.waitForInfo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio24809, Radio24811, Radio24812 and Radio24813 as a user meets them, each job run on every
 * page through {@link RadioPageHarness}.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesIssue9Test {
    private static final String[] PAGES = {"24809", "24811", "24812", "24813"};

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        CacheTestHelper.stop(server);
    }

    /** Serves a SHOUTcast status page at /7.html, or a page that is none, and gives the stream's url. */
    private String serveStatus(final String body) throws Exception {
        server = CacheTestHelper.serveText("/", () -> body, requests);
        return CacheTestHelper.url(server, "/;stream.mp3");
    }

    private static void chooseFromTrackMenu(RadioPageHarness<Activity> h, int row, String title) throws Exception {
        h.page.onContextItemSelected(h.menuEntry(row, title));
        h.pump();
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

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, "Local live stream", h.rowTitle(1));
            assertTrue(id, h.savedList().exists());

            h.reopen();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertEquals(id, "Local live stream", h.rowTitle(1));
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
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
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
            assertEquals(id, "ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals(id, "SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);

            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", h.service.getCurrentItem().title);
            assertEquals(id, "SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            h.click(R.id.stop);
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

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        String url = serveStatus("<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        onEachPage(PAGES, (h, id) -> {
            h.item(1).uri = url;
            chooseFromTrackMenu(h, 1, "Track info");
            waitForInfo();
            assertEquals(id, "Local live stream\n\nBand - Song", infoText(R.id.title_text));
            assertEquals(id, "Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
              infoText(R.id.shoutcast_text));
            assertEquals(id, null, infoText(R.id.artist_text));
            closeInfo(h);

            DataSource source = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            chooseFromTrackMenu(h, 0, "Track info");
            waitForInfo();
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals(id, "Tone maker", infoText(R.id.artist_text));
            assertEquals(id, "1999", infoText(R.id.year_text));
            assertEquals(id, null, infoText(R.id.shoutcast_text));
            assertEquals(id, "One second of A440, bundled with the app", infoText(R.id.description_text));
            closeInfo(h);
        });
        assertEquals(4, requests.size());
    }

    @Test
    public void aPageThatIsNoStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
        String url = serveStatus("<html><body>It works!</body></html>");
        onEachPage(PAGES, (h, id) -> {
            h.item(1).uri = url;
            requests.clear();
            for (int round = 0; round < 2; round++) {
                chooseFromTrackMenu(h, 1, "Track info");
                waitForInfo();
                assertEquals(id, "Local live stream", infoText(R.id.title_text));
                assertEquals(id, null, infoText(R.id.shoutcast_text));
                closeInfo(h);
            }
            assertEquals(id, "[/7.html]", requests.toString());
        });
    }

    @Test
    public void shareFromTheTrackMenuSendsTheTrackAndItsAddress() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            chooseFromTrackMenu(h, 1, "Share");
            Intent sent = shadowOf(h.app).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, sent.getAction());
            assertEquals(id, "Listening to Local live stream " + stream(id), sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.managerActions.clear();
            h.item(1).title = "Renamed";
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(id, "Local live stream", h.rowTitle(1));
        });
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsItsOwnTitleAndDescription() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            h.item(0).uri = "missing.wav";
            chooseFromTrackMenu(h, 0, "Track info");
            // Robolectric's removeDialog forgets a dialog without closing it.
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertTrue(id, infoShowing());
            assertEquals(id, "Tuning tone", infoText(R.id.title_text));
            assertEquals(id, null, infoText(R.id.artist_text));
            assertEquals(id, "One second of A440, bundled with the app", infoText(R.id.description_text));
        });
    }

    @Test
    public void aProgressDialogWithNothingToFetchClosesWithItsToast() throws Exception {
        // As when the page comes back after its fetch had ended: the progress dialog is
        // prepared with no track to ask about.
        onEachPage(PAGES, (h, id) -> {
            ShadowToast.reset();
            h.page.showDialog(3);
            h.pump();
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertEquals(id, "Unable to get track info", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void theTrackMenuDownloadsCancelsAndDeletesThroughTheCache() throws Exception {
        byte[] track = new byte[100000];
        server = CacheTestHelper.serve(track, "audio/wav", null);
        String remote = CacheTestHelper.url(server, "/remote.wav");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : PAGES) {
            CacheTestHelper.reset();
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            AudioCacheService cache = h.cache;
            // The page's menu offers no download entries, so a remote track is added to its saved
            // list and the entries are chosen by their group ids: 12 download, 13 cancel, 19 delete.
            h.open();
            h.controller.pause().stop().destroy();
            CacheTestHelper.pump(h.service, cache);
            CacheTestHelper.addRemoteTrack(h.savedList(), remote);
            h.launch();
            CacheTestHelper.pump(h.service, cache);
            assertEquals(id, "Remote tone", h.rowTitle(2));

            h.chooseGroup(RadioPageHarness.GROUP_DOWNLOAD, 2);
            h.chooseGroup(RadioPageHarness.GROUP_CANCEL, 2);
            Intent cancel = shadowOf(h.app).getAllStartedServices().get(1);
            assertEquals(id, FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(id, remote, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            // The downloader's queue runs the download first; the cancel that follows finds it done.
            CacheTestHelper.pump(h.service, cache);
            File file = new File(cache.getCachePath(remote));
            assertTrue(id, cache.isDownloaded(remote) && file.length() == track.length);

            h.chooseGroup(RadioPageHarness.GROUP_DELETE, 2);
            CacheTestHelper.pump(h.service, cache);
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertTrue(id, !file.exists());
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromABundledTrack() throws Exception {
        onEachPage(PAGES, (h, id) -> {
            // Every page ships with these entries switched off; the test switches them on.
            h.switchOn(".*(Ringtone|Notification|Alarm|ringtone|notification|alarm).*");
            shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            for (String entry : new String[]{"Set as ringtone", "Set as notification sound", "Set as alarm sound"}) {
                h.page.onContextItemSelected(h.menuEntry(0, entry));
                Intent set = shadowOf(h.app).getNextStartedService();
                assertEquals(id, SetRingtoneService.class.getName(), set.getComponent().getClassName());
                CacheTestHelper.runIntentService(set);
            }
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
              Settings.System.ALARM_ALERT}) {
                assertArrayEquals(id + setting, tone, sound(setting));
            }
        });
    }
}
