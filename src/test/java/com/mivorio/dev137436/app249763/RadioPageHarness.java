package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A radio page as a user meets it: the page with its PlaylistManager and the AudioService it binds
 * to, the started services run as the system would run them. MediaPlayer is Robolectric's: each
 * track lasts a minute, and a source in {@link #failing} fails half a second in.
 */
final class RadioPageHarness<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final List<String> managerActions = new ArrayList<>();
    final Set<String> failing = new HashSet<>();
    ActivityController<A> controller;
    A page;
    private final Class<A> pageClass;
    private final Class<? extends IntentService> managerClass;

    RadioPageHarness(Class<A> pageClass, Class<? extends IntentService> managerClass) throws Exception {
        this.pageClass = pageClass;
        this.managerClass = managerClass;
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            for (String uri : failing) {
                if (source.equals(DataSource.toDataSource(uri))) {
                    info.scheduleErrorAtOffset(500, 1, -1004);
                }
            }
            return info;
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
          service.onBind(new Intent(app, AudioService.class)));
        // The page also binds the audio cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
          new ComponentName(app, AudioCacheService.class),
          Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    A open() throws Exception {
        controller = Robolectric.buildActivity(pageClass).setup();
        page = controller.get();
        pump();
        return page;
    }

    /** Runs what the page started: the PlaylistManager's work and the service's requests. */
    void pump() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, round);
            } else if (name.equals(managerClass.getName())) {
                String action = intent.getAction();
                managerActions.add(action.substring(action.lastIndexOf('.') + 1));
                Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
            }
        }
    }

    void click(int id) throws Exception {
        page.findViewById(id).performClick();
        pump();
    }

    RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView)page.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    View row(int position) {
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView)page.findViewById(id)).getText().toString();
    }
}
