package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/** Runs the services the app starts and serves tracks over HTTP on localhost. */
final class CacheTestHelper {
    private CacheTestHelper() {
    }

    /** Serves body on every path; with release given, it stops after the first 3 MB until release counts down. */
    static HttpServer serve(final byte[] body, final String contentType, final CountDownLatch release) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try {
                int half = release != null ? 3 << 20 : body.length;
                exchange.getResponseBody().write(body, 0, half);
                exchange.getResponseBody().flush();
                if (release != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
                exchange.getResponseBody().write(body, half, body.length - half);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Actions of the local broadcasts sent from now on. */
    static List<String> recordBroadcasts(String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }

    /** Runs every started IntentService to its end, as the system would, with their answers. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runIntentService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the IntentService the intent names; other services are left alone. */
    @SuppressWarnings("unchecked")
    static void runIntentService(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
        }
    }

    /** Forgets the registered cache maps and the broadcast manager that the last test left behind. */
    static void reset() throws Exception {
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the main looper run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
