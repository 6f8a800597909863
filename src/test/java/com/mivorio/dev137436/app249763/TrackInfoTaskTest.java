/*
 * Runs StreamInfoTask against a local HttpServer and records each listener call in order, so a
 * test can check that an error code comes before onTrackInfo is called with null. One server is
 * set up and then changed between runs: first a page with no body line, then a body line that is
 * not taken as a status line, then no server at all.
 */
package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * StreamInfoTask's reasons for reading no status: a page without a body line (-1), a line that is
 * no status line (-3), no answer (-2). Radio24795TrackInfoTest runs the tasks through the page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    @Test
    public void eachBadPageIsReportedWithItsCodeBeforeNoInfo() throws Exception {
        // A one-element array lets the handler lambda read whichever body the test puts in later.
        final String[] body = {"<html><head><title>Not found</title></head></html>"};
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        assertEquals("[error " + url + " -1, info null]", run(url).toString());

        // A body line is there now, but it is not taken as a status line, so the code is -3.
        body[0] = "<html><body>7,1,25,500,five,128,Song</body></html>";
        assertEquals("[error " + url + " -3, info null]", run(url).toString());

        // Once the server is stopped the request gets no answer, so the code is -2.
        server.stop(0);
        assertEquals("[error " + url + " -2, info null]", run(url).toString());
    }

    private static List<String> run(String url) throws Exception {
        final List<String> calls = new ArrayList<>();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
                calls.add("info " + info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        });
        task.execute(url);
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper so the
        // task's results reach the listener; it returns whatever calls arrived, even if the task
        // never finished.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return calls;
    }
}
