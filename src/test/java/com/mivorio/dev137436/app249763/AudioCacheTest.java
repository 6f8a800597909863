/*
 * Robolectric tests for AudioCacheService and AudioCacheMap on their error and merge paths, and
 * for SetRingtoneService given a remote track. Each test starts from CacheTestHelper.reset() with
 * external storage reported as mounted. A cache service is made by openCache, and each call on it
 * is followed by runStartedServices, so the IntentServices it starts finish before anything is
 * asserted. Downloads come from a local HttpServer that a test starts and tearDown stops.
 */
package com.mivorio.dev137436.app249763;

import static com.mivorio.dev137436.app249763.CacheTestHelper.recordBroadcasts;
import static com.mivorio.dev137436.app249763.CacheTestHelper.runStartedServices;
import static com.mivorio.dev137436.app249763.CacheTestHelper.serve;
import static com.mivorio.dev137436.app249763.CacheTestHelper.url;
import static com.mivorio.dev137436.app249763.CacheTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The cache's own rules and error paths; the jobs themselves are tried on Radio24795 in
 * Radio24795CacheTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled in setUp with the index cast to a byte, so the pattern repeats every 256 bytes (index
     * 256 holds 0 again). It is compared byte for byte with what the alarm setting points to.
     */
    private final byte[] track = new byte[1000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the static cacheMaps and the LocalBroadcastManager instance, so maps and
        // receivers from an earlier test do not leak into this one.
        CacheTestHelper.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The service is created but never started. changeCache may start IntentServices, and
     * runStartedServices runs them to the end, so the cache named by name is in place before the
     * test uses the service.
     */
    private AudioCacheService openCache(String name) throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.changeCache(name);
        runStartedServices();
        return service;
    }

    @Test
    public void anHtmlPageInPlaceOfTheTrackIsAnError() throws Exception {
        // With no release latch the whole body is sent at once, with an HTML content type behind a
        // .mp3 path.
        server = serve("<html></html>".getBytes(), "text/html; charset=utf-8", null);
        String url = url(server, "/moved.mp3");
        AudioCacheService service = openCache("audio_cache.dat");

        service.downloadFile(url);
        runStartedServices();

        // The HTML answer must not be kept as the track: the item is marked ERROR and no file is
        // left at its cache path.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void aPageCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        // Builds the map another page's cache would hold: one URL, marked downloaded, at the path
        // createPath gives it.
        AudioCacheMap old = new AudioCacheMap(null);
        String path = AudioCacheMap.createPath("http://127.0.0.1/old.mp3");
        old.setPath("http://127.0.0.1/old.mp3", path);
        old.setDownloaded("http://127.0.0.1/old.mp3", true);
        // getFileStreamPath puts the file in the app's files directory under the name that
        // loadAndMerge is given below.
        File oldFile = RuntimeEnvironment.getApplication().getFileStreamPath("Radio24795_cache.dat");
        try (OutputStream out = new FileOutputStream(oldFile)) {
            old.writeTo(out);
        }
        AudioCacheService service = openCache("audio_cache.dat");

        service.loadAndMerge("Radio24795_cache.dat");
        runStartedServices();

        assertTrue(service.isDownloaded("http://127.0.0.1/old.mp3"));
        assertEquals(path, service.getCachePath("http://127.0.0.1/old.mp3"));
        // The old cache file is deleted after the merge rather than during it, so waitFor polls
        // for up to 500 rounds of 10 ms.
        waitFor(() -> !oldFile.exists());
    }

    @Test
    public void aMergedDownloadReplacesAnotherCopyAndDeletesIt() throws Exception {
        String url = "http://127.0.0.1/same.mp3";
        // A real temporary file, so the test can check that the merge deletes it.
        File ours = File.createTempFile("ours", ".mp3");
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, ours.getPath());
        map.setDownloaded(url, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(url, "/elsewhere/same.mp3");
        other.setDownloaded(url, true);
        final String[] deleted = new String[1];
        // Records toPath when the listener reports success and null otherwise.
        map.mapListener = (fromUrl, toPath, ok) -> deleted[0] = ok ? toPath : null;

        AudioCacheMap notDownloaded = new AudioCacheMap(null);
        notDownloaded.setState(url, CacheItem.CacheState.NONE);
        // An entry in state NONE does not count as a download, so the merge keeps our path.
        map.mergeFrom(notDownloaded);
        assertEquals(ours.getPath(), map.getPath(url));

        // A downloaded entry from the other map wins: its path replaces ours, the listener gets
        // our old path with ok set, and that file is removed.
        map.mergeFrom(other);
        assertEquals("/elsewhere/same.mp3", map.getPath(url));
        assertEquals(ours.getPath(), deleted[0]);
        assertFalse(ours.exists());
    }

    @Test
    public void aRemoteTrackBecomesTheAlarmOnlyFromItsCachedFile() throws Exception {
        // Nothing serves this URL, so the only way to get the track is a file at its cache path.
        String url = "http://127.0.0.1/radio24795/remote.wav";
        List<String> seen = recordBroadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(url, "Remote tone", "", AudioItem.Type.REMOTE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        // The first run finds no cached file and broadcasts an error. The track is then written to
        // createPath(url) and the second run sets the alarm, which gives the two actions in order.
        CacheTestHelper.runIntentService(intent);
        File cached = new File(AudioCacheMap.createPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), track);
        CacheTestHelper.runIntentService(intent);
        // Local broadcasts reach the receiver through the main looper, which waitFor idles between
        // checks.
        waitFor(() -> seen.size() == 2);

        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_RINGTONE_SET), seen);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The alarm setting holds a content URI; reading it back must give the track's bytes.
        try (InputStream in = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT)))) {
            assertArrayEquals(track, in.readAllBytes());
        }
    }
}
