/*
 * Robolectric tests of Radio24795's track menu working with the audio cache, FileDownloader,
 * SetRingtoneService and sharing. setUp creates an AudioService and an AudioCacheService and binds
 * the page to those same instances. pump then hands each started intent to them, or runs it as an
 * IntentService, in place of the system. Tests open the page, choose a menu entry for a row, pump,
 * and check cache state, files, notifications, system sound settings, toasts and started
 * activities. The MediaPlayer shadow records which data source was played.
 */
package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.readAll;
import static com.mivorio.dev137436.app249763.CacheTestHelper.serve;
import static com.mivorio.dev137436.app249763.CacheTestHelper.sound;
import static com.mivorio.dev137436.app249763.CacheTestHelper.url;
import static com.mivorio.dev137436.app249763.CacheTestHelper.waitFor;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_CANCEL;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DELETE;
import static com.mivorio.dev137436.app249763.RadioPageHarness.GROUP_DOWNLOAD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Radio24795's track menu with the audio cache, SetRingtoneService and sharing. The page's list
 * holds an asset and a live stream; a remote track served by the test is added to its saved list.
 * The page's menu offers no download entries, so those are chosen by their group ids.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio24795CacheTest {
    /**
     * Served as the remote track when no release latch is given: 200000 bytes, each set to 7 in
     * setUp.
     */
    private final byte[] track = new byte[200000];
    private Application app;
    private AudioService audio;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Radio24795> controller;
    private Radio24795 page;
    private HttpServer server;
    private String remote;
    /**
     * The last data source the MediaPlayer shadow was asked about, which is what AudioService
     * chose to play.
     */
    private DataSource played;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CacheTestHelper.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Called for each data source set on a player: it records the source and reports a 60000
        // ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The page's bind to AudioService gets this instance's binder, so the page and pump's
        // onStartCommand calls reach the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        startCacheService();
        Arrays.fill(track, (byte) 7);
    }

    @After
    public void tearDown() {
        CacheTestHelper.stop(server);
    }

    /**
     * Called again after a simulated restart, so the page binds to a fresh service that has to
     * load the cache from storage.
     */
    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    private AudioCacheService cache() {
        return cacheController.get();
    }

    /** Opens the page once to save its list, adds the served track to the saved list and opens it again. */
    private void openWithRemoteTrack(CountDownLatch release, int size) throws Exception {
        // With a latch, the body is size zero bytes and the server stops after the first 3 MB
        // until the latch is released. Without one, the 200000-byte track is sent whole.
        server = serve(release != null ? new byte[size] : track, "audio/wav", release);
        remote = url(server, "/radio24795/remote.wav");
        open();
        // The page is closed and pumped first so its list is saved to Radio24795_playlist.json.
        // The remote track is then appended as row 2, and reopening reads it back.
        controller.pause().stop().destroy();
        pump();
        CacheTestHelper.addRemoteTrack(new File(app.getFilesDir(), "Radio24795_playlist.json"), remote);
        open();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Radio24795.class).setup();
        page = controller.get();
        pump();
    }

    /** Runs what the page and the services started, as the system would. */
    private void pump() throws Exception {
        CacheTestHelper.pump(audio, cache());
    }

    private void choose(int group, int index) throws Exception {
        // Picks the entry in the given group for the row at index; pump then runs whatever it
        // started.
        RadioPageHarness.chooseGroup(page, group, index);
        pump();
    }

    /** Long-presses the track's row and chooses an entry of the menu the page builds. */
    private void choose(String title, int index) throws Exception {
        // Builds the menu the page would show for the row and selects the entry with this title.
        page.onContextItemSelected(RadioPageHarness.menuEntry(page, index, title));
        pump();
    }

    private void download() throws Exception {
        // Row 2 is the remote track added by openWithRemoteTrack.
        choose(GROUP_DOWNLOAD, 2);
    }

    /** Chooses the download and lets FileDownloader run on its own thread while the test watches. */
    private ServiceController<FileDownloader> startSlowDownload() throws Exception {
        // No pump here, so the FileDownloader intent stays queued. It is built as a real service
        // whose startCommand handles it on the IntentService's own thread, letting the test watch
        // while it runs.
        RadioPageHarness.chooseGroup(page, GROUP_DOWNLOAD, 2);
        return Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void downloadShowsItsProgressFillsTheCacheAndThenPlaysFromTheFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // 5 << 20 is 5242880 bytes, so the server pauses after 3 MB and the download's progress
        // can be seen part way through.
        openWithRemoteTrack(release, 5 << 20);
        startSlowDownload();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getProgress() > 0);

        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(new File(cache().getCachePath(remote)).getName(), shadowOf(progress).getContentText().toString());
        // The notification's maximum is the full length the server announced, 5242880.
        assertEquals(5 << 20, shadowOf(progress).getMax());
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getCacheItem(remote).state);
        // Releasing lets the remaining 2 MB through. pump then delivers the commands the download
        // sent to the cache service.
        release.countDown();
        waitFor(() -> cache().getCacheItem(remote).state == CacheItem.CacheState.DOWNLOADED);
        pump();
        assertTrue(cache().getCacheItem(remote).available);
        File file = new File(cache().getCachePath(remote));
        assertEquals(5 << 20, file.length());
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Clicking row 2 must play the cached file's path rather than the remote URL.
        RadioPageHarness.row(page, 2).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), played);
    }

    @Test
    public void cancellingADownloadStopsIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        openWithRemoteTrack(release, 5 << 20);
        ServiceController<FileDownloader> downloader = startSlowDownload();
        // The download writes to the cache path plus ".part" until it is complete.
        File part = new File(cache().getCachePath(remote) + ".part");
        waitFor(() -> part.length() > 0);

        RadioPageHarness.chooseGroup(page, GROUP_CANCEL, 2);
        // The cancel intent goes to the same downloader with start id 2, so it queues behind the
        // running download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        // The downloader's queue runs out: the download stops, and the cancel queued behind it
        // must not count as a failed download.
        CacheTestHelper.runOut(downloader);

        // Once cancelled, the partial file is gone, the item is CANCELLED and no finished file
        // exists.
        assertFalse(part.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(remote).state);
        assertFalse(new File(cache().getCachePath(remote)).exists());
        downloader.destroy();
    }

    @Test
    public void deletingTheCachedCopyRemovesFileAndMark() throws Exception {
        openWithRemoteTrack(null, 0);
        download();
        File file = new File(cache().getCachePath(remote));
        assertTrue(file.exists());

        choose(GROUP_DELETE, 2);

        // Deletion completes asynchronously, so the test polls for the mark to clear before
        // checking the file.
        waitFor(() -> !cache().isDownloaded(remote));
        assertFalse(file.exists());
    }

    @Test
    public void theCacheSurvivesARestartOfThePage() throws Exception {
        openWithRemoteTrack(null, 0);
        download();
        String path = cache().getCachePath(remote);
        // Destroys the page and the cache service, and pump runs whatever their closing started.
        controller.pause().stop().destroy();
        cacheController.destroy();
        pump();

        // A new process: nothing of the cache is left in memory.
        CacheTestHelper.reset();
        startCacheService();
        open();

        assertTrue(cache().isDownloaded(remote));
        assertEquals(path, cache().getCachePath(remote));
        assertTrue(new File(path).exists());
    }

    /** The page ships with its sound entries switched off, as every radio page does; a test switches them on. */
    private void enableSoundEntries() throws Exception {
        // Sets the page's three boolean fields by reflection; without them the sound entries stay
        // off.
        for (String flag : new String[]{"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}) {
            Field field = Radio24795.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(page, true);
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsFirstThenNotificationAndAlarmAreSet() throws Exception {
        open();
        enableSoundEntries();
        // Storage access is granted, but the write-settings op is refused, so setting the ringtone
        // must first send the user to the system screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        choose("Set as ringtone", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result code is 0 and the op is now allowed; the ringtone still ends up set, so the
        // page goes by the op's state after returning.
        shadowOf(page).receiveResult(settings, 0, null);
        pump();
        choose("Set as notification sound", 0);
        choose("Set as alarm sound", 0);

        // Row 0 is the asset radio24795_tone.wav; each of the three settings must point to exactly
        // its bytes.
        byte[] tone = readAll(app.getAssets().open("radio24795_tone.wav"));
        for (String setting : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT}) {
            assertArrayEquals(setting, tone, sound(setting));
        }
    }

    @Test
    public void aLiveStreamCannotBecomeASound() throws Exception {
        open();
        enableSoundEntries();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 1 is the live stream: the page shows a toast and starts no service.
        choose("Set as alarm sound", 1);

        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        open();

        // Row 0's title is "Tuning tone", which the shared text quotes.
        choose("Share", 0);

        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tuning tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
