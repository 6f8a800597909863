/*
 * Runs each first-commit radio page through its track menu, with the audio cache it binds and
 * SetRingtoneService. onEachPage opens each page afresh and destroys it with its service
 * afterwards. The download tests first put a remote track, served by a local HttpServer, into the
 * page's saved list as row 2. The sound test sets ringtone, notification and alarm from row 0's
 * bundled tone. Each test runs with external storage reported as mounted.
 */
package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.readAll;
import static com.mivorio.dev137436.app249763.CacheTestHelper.sound;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_CANCEL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DELETE;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DOWNLOAD;
import static com.mivorio.dev137436.app249763.RadioPageHarness.onEachPage;
import static com.mivorio.dev137436.app249763.RadioPagesTest.FIRST_COMMIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * The radio pages' track menus with the audio cache that each page binds, and with
 * SetRingtoneService. As the pages ship, their menus offer neither the sound entries nor the
 * download ones: the tests switch the sound entries on and choose the cache entries by their
 * group ids, on a remote track served by the test and added to the page's saved list.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPagesCacheTest {
    /**
     * Set inside the per-page jobs; the download test shares one server across pages, while the
     * cancel test starts a new one for each page.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    /** Closes the page once its list is saved, adds a track served by the test as row 2 and opens it again. */
    private String openWithRemoteTrack(RadioPageHarness<Activity> h, String id) throws Exception {
        // The URL is built while the server runs; the page is then closed so the list can be
        // edited.
        String remote = CacheTestHelper.url(server, "/radio" + id + "/remote.wav");
        h.close();
        // The track goes into the saved file, so the reopened page's LOAD reads it as row 2.
        CacheTestHelper.addRemoteTrack(h.savedList(), remote);
        h.open();
        // The page id is the assertion message, so a failure names the page.
        assertEquals(id, "Remote tone", h.rowTitle(2));
        return remote;
    }

    @Test
    public void soundEntriesSetTheBundledTrackAndRefuseTheStream() throws Exception {
        // Grants storage permission and allows WRITE_SETTINGS, which the sound entries check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
          RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        onEachPage(FIRST_COMMIT, (h, id) -> {
            // The regex matches the pages' boolean fields for ringtone, notification and alarm, in
            // either case.
            h.switchOn(".*(Ringtone|Notification|Alarm|ringtone|notification|alarm).*");
            int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
              R.string.audio_context_menu_alarm_sound};
            for (int title : titles) {
                // Row 0 is the bundled tone; each entry is found by its title in the context menu
                // the page fills.
                h.page.onContextItemSelected(h.menuEntry(0, h.page.getString(title)));
                // Runs the services the choice started.
                CacheTestHelper.runStartedServices();
            }
            byte[] tone = readAll(h.app.getAssets().open("radio" + id + "_tone.wav"));
            for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
              Settings.System.ALARM_ALERT}) {
                // Each setting now resolves to the same bytes as the bundled asset.
                assertArrayEquals(id + " " + setting, tone, sound(setting));
            }

            // Row 1 is the live stream: choosing alarm shows a toast naming the alarm sound and
            // starts no service.
            h.page.onContextItemSelected(h.menuEntry(1, h.page.getString(R.string.audio_context_menu_alarm_sound)));
            assertEquals(id, h.app.getString(R.string.unable_to_set_live_stream, h.app.getString(R.string.alarm_sound)),
              ShadowToast.getTextOfLatestToast());
            assertNull(id, shadowOf(h.app).getNextStartedService());
        });
    }

    @Test
    public void downloadFillsTheCacheThePlayerPlaysFromAndDeleteEmptiesIt() throws Exception {
        // 200000 zero bytes as audio/wav, with no latch, so the response is sent at once.
        server = CacheTestHelper.serve(new byte[200000], "audio/wav", null);
        onEachPage(FIRST_COMMIT, (h, id) -> {
            String remote = openWithRemoteTrack(h, id);
            // chooseGroup passes a menu item whose group is the entry and whose id is the row,
            // here row 2.
            h.chooseGroup(GROUP_DOWNLOAD, 2);
            CacheTestHelper.pump(h.service, h.cache);
            assertTrue(id, h.cache.isDownloaded(remote));
            File file = new File(h.cache.getCachePath(remote));
            assertEquals(id, 200000, file.length());

            h.tap(2);
            assertTrue(id, h.service.isPlaying());
            // The player gets the cached file's path, not the remote URL.
            assertEquals(id, DataSource.toDataSource(file.getPath()), h.played);

            h.chooseGroup(GROUP_DELETE, 2);
            CacheTestHelper.pump(h.service, h.cache);
            // Deleting can finish after the pump, so the test waits until the cache no longer
            // reports the track.
            CacheTestHelper.waitFor(() -> !h.cache.isDownloaded(remote));
            assertFalse(id, file.exists());
        });
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        onEachPage(FIRST_COMMIT, (h, id) -> {
            CountDownLatch release = new CountDownLatch(1);
            // 4 << 20 is 4194304 bytes, held by the latch until release so the download is still
            // running when it is cancelled.
            server = CacheTestHelper.serve(new byte[4 << 20], "audio/wav", release);
            String remote = openWithRemoteTrack(h, id);
            h.chooseGroup(GROUP_DOWNLOAD, 2);
            // FileDownloader runs on its own thread while the test watches.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
              startedDownloader(h)).create().startCommand(0, 1);
            File part = new File(h.cache.getCachePath(remote) + ".part");
            // Waits until the .part file holds bytes, so the cancel arrives mid-download.
            CacheTestHelper.waitFor(() -> part.length() > 0);

            h.chooseGroup(GROUP_CANCEL, 2);
            Intent cancel = startedDownloader(h);
            assertEquals(id, FileDownloader.ACTION_CANCEL, cancel.getAction());
            assertEquals(id, remote, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            // The cancel goes to the same downloader instance, as start id 2.
            downloader.withIntent(cancel).startCommand(0, 2);
            release.countDown();
            CacheTestHelper.runOut(downloader);
            assertEquals(id, CacheItem.CacheState.CANCELLED, h.cache.getCacheItem(remote).state);
            // Cancelling removes both the partial and the final file.
            assertFalse(id, part.exists() || new File(h.cache.getCachePath(remote)).exists());
            downloader.destroy();
            // Each page's server is stopped here, since the next page starts its own.
            server.stop(0);
        });
    }

    /** The next request to FileDownloader that the page started. */
    private static Intent startedDownloader(RadioPageHarness<Activity> h) {
        Intent intent;
        // Takes started services in order, dropping any that are not FileDownloader, until it
        // finds one.
        while ((intent = shadowOf(h.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                return intent;
            }
        }
        throw new AssertionError("FileDownloader was not started");
    }
}
