package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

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

    /**
     * Serves text on every path under path, as a stream's server its status page /7.html; the
     * paths asked are added to requests when it is given.
     */
    static HttpServer serveText(String path, final Supplier<String> text, final List<String> requests) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            if (requests != null) {
                requests.add(exchange.getRequestURI().getPath());
            }
            byte[] bytes = text.get().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static void stop(HttpServer server) {
        if (server != null) {
            server.stop(0);
        }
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

    /**
     * Runs what a page and the services started, as the system would: AudioService's requests,
     * the cache's commands when cache is given, and the IntentServices.
     */
    static void pump(AudioService audio, AudioCacheService cache) throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, round);
            } else if (cache != null && name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the page's bind intent too, which runs no command.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, round);
                }
            } else {
                runIntentService(intent);
            }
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

    /** Lets an IntentService's own thread run out what is queued for it, then the main looper. */
    static void runOut(ServiceController<? extends IntentService> service) throws Exception {
        java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper)looper.get(service.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Adds a remote track, "Remote tone" at uri, to a page's saved list: the page shows it as row 2 when opened again. */
    static void addRemoteTrack(File saved, String uri) throws Exception {
        JSONObject list = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        list.getJSONArray("items").put(new JSONObject().put("uri", uri).put("title", "Remote tone").put("type", "REMOTE"));
        Files.write(saved.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The bytes of the sound that a system setting (Settings.System.RINGTONE, ...) names. */
    static byte[] sound(String setting) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return readAll(resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, setting))));
    }
}
