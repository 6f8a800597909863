package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);

    /** Serves body at every path; with hold set, the answer waits until release opens. */
    private String serve(final String body, final boolean hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stop() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Records what a StreamInfoTask reports. */
    private static class StreamResult implements StreamInfoTask.DownloadListener2 {
        final List<String> calls = new ArrayList<>();
        TrackInfo2 info;

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            this.info = info;
            calls.add("info");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsStatusPageOfStreamServer() throws Exception {
        String url = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, live</body></html>", false);
        StreamResult result = new StreamResult();
        StreamInfoTask task = new StreamInfoTask(result);
        task.execute(url);
        finish(task);

        assertEquals("[/7.html Mozilla/5.0]", requests.toString());
        assertEquals("[info]", result.calls.toString());
        TrackInfo2 info = result.info;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void reportsBadPageWithItsCode() throws Exception {
        String url = serve("<html><body>It works!</body></html>", false);
        StreamResult result = new StreamResult();
        StreamInfoTask task = new StreamInfoTask(result);
        task.execute(url);
        finish(task);
        assertEquals("[error " + url + " -3, info]", result.calls.toString());
        assertNull(result.info);

        server.stop(0);
        server = null;
        StreamResult down = new StreamResult();
        task = new StreamInfoTask(down);
        task.execute(url);
        finish(task);
        assertEquals("[error " + url + " -2, info]", down.calls.toString());
    }

    @Test
    public void readsTagsOfBundledAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("radio24795_tone.wav");
        DataSource source = DataSource.toDataSource("asset at " + descriptor.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        final TrackInfo[] tags = new TrackInfo[1];
        AssetInfoTask task = new AssetInfoTask(info -> tags[0] = info);
        task.execute(descriptor);
        finish(task);

        assertEquals("Artist", tags[0].artist);
        assertEquals("Album", tags[0].album);
        assertEquals("1999", tags[0].year);
        assertNull(tags[0].title);
    }

    @Test
    public void cancelledFetchReportsNothing() throws Exception {
        String url = serve("<body>1,1,1,1,1,64,Song</body>", true);
        StreamResult result = new StreamResult();
        StreamInfoTask task = new StreamInfoTask(result);
        task.execute(url);
        for (int i = 0; i < 500 && requests.isEmpty(); i++) {
            Thread.sleep(10);
        }
        task.cancel(true);
        release.countDown();
        finish(task);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(task.isCancelled());
        assertEquals("[]", result.calls.toString());
    }
}
