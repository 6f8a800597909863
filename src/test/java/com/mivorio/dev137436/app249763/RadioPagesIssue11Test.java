package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.readAll;
import static com.mivorio.dev137436.app249763.CacheTestHelper.sound;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_CANCEL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DELETE;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DOWNLOAD;
import static com.mivorio.dev137436.app249763.RadioPageHarness.NL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPageHarness.stream;
import static com.mivorio.dev137436.app249763.RadioPageHarness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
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

    private HttpServer server;
    private volatile String served;
    private final List<String> requests = new ArrayList<>();
    private DataSource played;

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    @Test
    public void listsTracksExpandedFromArraysThenReadBackFromTheSavedFile() throws Exception {
        onEachPage(IDS, (h, id) -> {
            assertEquals(id, "[LOAD, EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            assertEquals(id, "Local live stream", h.rowTitle(1));
            assertTrue(id, h.savedList().exists());
            h.reopen();
            assertEquals(id, "[LOAD, SAVE]", h.managerActions.toString());
            assertEquals(id, 2, h.recycler().getAdapter().getItemCount());
            assertEquals(id, "Local live stream", h.rowTitle(1));
            h.close();
        });
    }

    @Test
    public void controlsDriveTheServiceAndTitleAndTimeFollow() throws Exception {
        onEachPage(IDS, (h, id) -> {
            AudioService service = h.service;
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            assertEquals(id, "Tuning tone", h.text(R.id.track_title));
            h.idle(2100);
            assertEquals(id, "0:02", h.text(R.id.time_current));

            h.click(R.id.pause);
            assertTrue(id, service.isPaused());
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
            assertEquals(id, View.GONE, h.visibility(R.id.pause));
            h.click(R.id.play);
            assertTrue(id, service.isPlaying());
            assertEquals(id, View.VISIBLE, h.visibility(R.id.pause));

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
            h.idle(1100);
            assertTrue(id, ((SeekBar)h.page.findViewById(R.id.seekbar)).getProgress() > 0);
            h.close();
        });
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheListAndAreKept() throws Exception {
        onEachPage(IDS, (h, id) -> {
            AudioService service = h.service;
            h.click(R.id.play);
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.repeat_mode_all));
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(id, "ALL_TRACKS", h.prefs().getString("REPEAT_MODE", null));
            assertEquals(id, "SHUFFLE", h.prefs().getString("PLAYLIST_MODE", null));
            // Shuffle never picks the track that is playing, so of two tracks it takes the other.
            h.click(R.id.next);
            assertEquals(id, stream(id), service.getCurrentItem().uri);

            // In order again, with repeat all the last track goes on to the first.
            shadowOf(h.page).clickMenuItem(R.id.shuffle_mode_off);
            h.click(R.id.next);
            assertEquals(id, "Tuning tone", service.getCurrentItem().title);
            assertEquals(id, "SEQUENTIAL", h.prefs().getString("PLAYLIST_MODE", null));
            shadowOf(h.page).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(id, "OFF", h.prefs().getString("REPEAT_MODE", null));
            h.close();
        });
    }

    @Test
    public void aTappedTrackPlaysAndComesBackInTheSameStateAfterRotation() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.tap(1);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, stream(id), h.service.getCurrentItem().uri);
            assertEquals(id, "Playing", h.rowState(1));
            h.idle(3100);
            h.click(R.id.pause);

            h.rotate();
            assertEquals(id, "Local live stream", h.text(R.id.track_title));
            assertEquals(id, "0:03", h.text(R.id.time_current));
            assertEquals(id, View.VISIBLE, h.visibility(R.id.play));
            assertEquals(id, View.GONE, h.visibility(R.id.pause));
            assertEquals(id, "Paused", h.rowState(1));
            assertTrue(id, h.service.getPlaylist().isCurrentIndex(1));
            h.close();
        });
    }

    @Test
    public void refreshRebuildsTheListFromTheArrays() throws Exception {
        onEachPage(IDS, (h, id) -> {
            h.item(0).title = "Stale";
            h.managerActions.clear();
            assertTrue(id, shadowOf(h.page).clickMenuItem(R.id.refresh));
            h.pump();
            assertEquals(id, "[EXPAND]", h.managerActions.toString());
            assertEquals(id, "Tuning tone", h.item(0).title);
            assertEquals(id, "Tuning tone", h.rowTitle(0));
            h.close();
        });
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        server = CacheTestHelper.serveText("/", () -> served, requests);
        onEachPage(IDS, (h, id) -> {
            h.item(1).uri = CacheTestHelper.url(server, "/radio" + id + "/live");
            served = RadioPageHarness.STATUS_PAGE;
            requests.clear();
            Dialog info = h.trackInfo(1);
            assertEquals(id, "[/7.html]", requests.toString());
            assertEquals(id, "Local live stream" + NL + NL + "The Band - A Song", text(info, R.id.title_text));
            assertEquals(id, RadioPageHarness.STATUS_SHOWN, text(info, R.id.shoutcast_text));
            h.closeInfo(info);

            served = "It works!";
            info = h.trackInfo(1);
            assertEquals(id, "Local live stream", text(info, R.id.title_text));
            assertEquals(id, "A stream served on this machine, port 8" + id.substring(2),
              text(info, R.id.description_text));
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            h.closeInfo(info);
            info = h.trackInfo(1);
            assertEquals(id, "Local live stream", text(info, R.id.title_text));
            assertEquals(id, 2, requests.size());
            h.closeInfo(info);
            h.close();
        });
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledTrack() throws Exception {
        for (String id : IDS) {
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            DataSource asset = RadioPageHarness.tone(id);
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning");
            ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            h.open();
            Dialog info = h.trackInfo(0);
            assertEquals(id, "Tuning tone", text(info, R.id.title_text));
            assertEquals(id, "Tone Maker", text(info, R.id.artist_text));
            assertEquals(id, "Tuning", text(info, R.id.album_text));
            assertEquals(id, "2024", text(info, R.id.year_text));
            assertEquals(id, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            h.closeInfo(info);
            h.close();
        }
    }

    @Test
    public void aProgressDialogWithNothingToFetchClosesWithItsToast() throws Exception {
        onEachPage(IDS, (h, id) -> {
            // As after a rotation that lost the fetch's result: the progress dialog comes back
            // with nothing to fetch.
            ShadowToast.reset();
            h.page.showDialog(3);
            h.pump();
            assertEquals(id, null, shadowOf(h.page).getDialogById(3));
            assertEquals(id, h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            h.close();
        });
    }

    @Test
    public void theTrackMenuOffersTrackInfoAndShareAndTheToolbarSharesWhatPlays() throws Exception {
        onEachPage(IDS, (h, id) -> {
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
            h.close();
        });
    }

    @Test
    public void downloadFillsTheCacheThePlayerPlaysFromAndDeleteEmptiesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = CacheTestHelper.serve(new byte[200000], "audio/wav", null);
        for (String id : IDS) {
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            String remote = openWithRemoteTrack(h, id);
            AudioCacheService cache = cacheOf(h);
            choose(h, GROUP_DOWNLOAD, 2);
            assertTrue(id, cache.isDownloaded(remote));
            File file = new File(cache.getCachePath(remote));
            assertEquals(id, 200000, file.length());

            h.row(2).performClick();
            CacheTestHelper.pump(h.service, null);
            assertTrue(id, h.service.isPlaying());
            assertEquals(id, DataSource.toDataSource(file.getPath()), played);

            choose(h, GROUP_DELETE, 2);
            CacheTestHelper.waitFor(() -> !cache.isDownloaded(remote));
            assertTrue(id, !file.exists());
            h.close();
        }
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String id : IDS) {
            CountDownLatch release = new CountDownLatch(1);
            server = CacheTestHelper.serve(new byte[4 << 20], "audio/wav", release);
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            String remote = openWithRemoteTrack(h, id);
            AudioCacheService cache = cacheOf(h);
            h.chooseGroup(GROUP_DOWNLOAD, 2);
            // FileDownloader runs on its own thread while the test watches.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
              shadowOf(h.app).getNextStartedService()).create().startCommand(0, 1);
            File part = new File(cache.getCachePath(remote) + ".part");
            CacheTestHelper.waitFor(() -> part.length() > 0);

            h.chooseGroup(GROUP_CANCEL, 2);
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
            h.close();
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
            RadioPageHarness<Activity> h = RadioPageHarness.of(id);
            open(h);
            // The pages ship with their sound entries switched off; the test switches them on.
            h.switchOn("(ringtone|notification|alarm)(Enabled|Allowed)");
            choose(h, 1, 0);
            choose(h, 2, 0);
            choose(h, 3, 0);
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
              Settings.System.ALARM_ALERT}) {
                assertArrayEquals(id + " " + setting, tone, sound(setting));
            }
            h.close();
        }
    }

    /** Opens the page and runs what it started, the cache's services included. */
    private void open(RadioPageHarness<Activity> h) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        h.launch();
        CacheTestHelper.pump(h.service, null);
    }

    /** Opens the page once to save its list, adds a track served by the test as row 2 and opens it again. */
    private String openWithRemoteTrack(RadioPageHarness<Activity> h, String id) throws Exception {
        String remote = CacheTestHelper.url(server, "/radio" + id + "/remote.wav");
        open(h);
        h.close();
        CacheTestHelper.addRemoteTrack(h.savedList(), remote);
        open(h);
        return remote;
    }

    /** Chooses an entry of the track menu by its group id, as the menu would. */
    private static void choose(RadioPageHarness<Activity> h, int group, int row) throws Exception {
        h.chooseGroup(group, row);
        CacheTestHelper.pump(h.service, null);
    }

    private static AudioCacheService cacheOf(RadioPageHarness<Activity> h) throws Exception {
        Field field = h.page.getClass().getDeclaredField("audioCacheService");
        field.setAccessible(true);
        return (AudioCacheService)field.get(h.page);
    }
}
