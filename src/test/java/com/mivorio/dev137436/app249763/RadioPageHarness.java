package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
    static final String NL = System.getProperty("line.separator");
    /** A SHOUTcast status page as a stream's server serves it at /7.html, and what track info shows of it. */
    static final String STATUS_PAGE = "<html><body>7,1,25,500,5,128,The Band - A Song</body></html>";
    static final String STATUS_SHOWN = "Online" + NL + "Listeners: 7 (5 unique)" + NL + "Peak listeners: 25" + NL
      + "Max listeners: 500" + NL + "Bitrate: 128 kbps";
    // The track menu's cache entries, which the pages' menus don't list; the tests choose them by group.
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL = 13;
    static final int GROUP_DELETE = 19;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    /** The audio cache the page binds. */
    final AudioCacheService cache;
    final List<String> managerActions = new ArrayList<>();
    final Set<String> failing = new HashSet<>();
    /** The source the player was given last. */
    DataSource played;
    ActivityController<A> controller;
    A page;
    private final Class<A> pageClass;
    final Class<? extends IntentService> managerClass;

    /** A job that a test runs on a page: h has the page open, id is the page's number. */
    interface Job {
        void run(RadioPageHarness<Activity> h, String id) throws Exception;
    }

    RadioPageHarness(Class<A> pageClass, Class<? extends IntentService> managerClass) throws Exception {
        this.pageClass = pageClass;
        this.managerClass = managerClass;
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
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
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
          new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Radio{id} with its PlaylistManager. */
    @SuppressWarnings("unchecked")
    static RadioPageHarness<Activity> of(String id) throws Exception {
        String name = RadioPageHarness.class.getPackage().getName() + ".Radio" + id;
        return new RadioPageHarness<>((Class<Activity>)Class.forName(name),
          (Class<? extends IntentService>)Class.forName(name + "_PlaylistManager"));
    }

    /** Runs the job on each page in turn, each opened afresh and closed after it. */
    static void onEachPage(String[] ids, Job job) throws Exception {
        for (String id : ids) {
            RadioPageHarness<Activity> h = of(id);
            h.open();
            job.run(h, id);
            // The page goes, and its player with it, so that it does not run on under the next.
            if (!h.page.isDestroyed()) {
                h.controller.pause().stop().destroy();
            }
            h.service.onDestroy();
        }
    }

    /** The port of Radio{id}'s live stream on this machine. */
    static String port(String id) {
        return id.equals("69408") ? "9408" : id.equals("92958") ? "2958" : "8" + id.substring(2);
    }

    /** The live stream of Radio{id}'s arrays. */
    static String stream(String id) {
        return "http://127.0.0.1:" + port(id) + "/radio" + id + "/live";
    }

    /**
     * The source MediaMetadataRetriever reads for Radio{id}'s bundled tone, to give it tags; from
     * here on asset descriptors are told apart by their offsets.
     */
    static DataSource tone(String id) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("radio" + id + "_tone.wav")) {
            return DataSource.toDataSource("asset at " + fd.getStartOffset());
        }
    }

    A open() throws Exception {
        launch();
        pump();
        return page;
    }

    /** Starts the page as the system does, and runs nothing that it started. */
    A launch() {
        controller = Robolectric.buildActivity(pageClass).setup();
        page = controller.get();
        return page;
    }

    /** Closes the page as the system does, and runs what that started. */
    void close() throws Exception {
        controller.pause().stop().destroy();
        pump();
    }

    /** Closes the page and opens it again; managerActions holds what the second visit asked. */
    void reopen() throws Exception {
        close();
        managerActions.clear();
        open();
    }

    /** Turns the device: the page is made anew. */
    void rotate() throws Exception {
        controller.recreate();
        page = controller.get();
        pump();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

    void tap(int position) throws Exception {
        row(position).performClick();
        pump();
    }

    RecyclerView recycler() {
        return recycler(page);
    }

    static RecyclerView recycler(Activity page) {
        RecyclerView recycler = (RecyclerView)page.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    View row(int position) {
        return row(page, position);
    }

    static View row(Activity page, int position) {
        RecyclerView.ViewHolder holder = recycler(page).findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String rowState(int position) {
        return ((TextView)row(position).findViewById(R.id.row_state)).getText().toString();
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter)recycler().getAdapter()).getItem(position);
    }

    String text(int id) {
        return ((TextView)page.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return page.findViewById(id).getVisibility();
    }

    /** Where the pages keep the repeat and shuffle modes. */
    SharedPreferences prefs() {
        return app.getSharedPreferences("com.mivorio.dev137436.app249763.AudioActivity", Context.MODE_PRIVATE);
    }

    File savedList() {
        return new File(app.getFilesDir(), pageClass.getSimpleName() + "_playlist.json");
    }

    /** Makes the saved list a day and an hour old. */
    void ageSavedList() throws Exception {
        String text = new String(Files.readAllBytes(savedList().toPath()), StandardCharsets.UTF_8);
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Files.write(savedList().toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndHourAgo)
          .getBytes(StandardCharsets.UTF_8));
    }

    /** Switches on the page's boolean fields so named: the sound entries, which the pages ship switched off. */
    void switchOn(String names) throws Exception {
        for (Field field : page.getClass().getDeclaredFields()) {
            if (field.getType() == boolean.class && field.getName().matches(names)) {
                field.setAccessible(true);
                field.setBoolean(page, true);
            }
        }
    }

    /** Long-presses a row and picks an entry of the menu it shows (0 is track info, 1 share). */
    void chooseFromMenu(int position, int entry) throws Exception {
        row(position).performLongClick();
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(entry);
        pump();
    }

    /** The titles of the entries of the menu a long press on the row shows, which stays open. */
    List<String> menuTitles(int position) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry of the menu it shows with this title. */
    void chooseFromMenu(int position, String title) throws Exception {
        int entry = menuTitles(position).indexOf(title);
        assertTrue(title + " in the menu of row " + position, entry >= 0);
        shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(entry);
        pump();
    }

    /** Picks "Track info" from a row's menu and waits for the info dialog. */
    Dialog trackInfo(int position) throws Exception {
        chooseFromMenu(position, "Track info");
        return waitForInfo();
    }

    /** Lets the main looper run, while the fetch runs in the background, until the info dialog shows. */
    static Dialog waitForInfo() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (infoShowing()) {
                return ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /**
     * Closes the info dialog. Robolectric prepares a managed dialog only when it builds it, where
     * a device prepares it on every show, so the dialog is also dropped for the next ask.
     */
    void closeInfo(Dialog info) {
        info.dismiss();
        page.removeDialog(2);
    }

    /** The text of a view of the dialog, which shows. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** The text of a view of the dialog shown last, which is still showing. */
    static String infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog, id);
    }

    /** The entry with this title of the row's context menu, as the page fills it. */
    MenuItem menuEntry(int position, String title) {
        return menuEntry(page, position, title);
    }

    static MenuItem menuEntry(Activity page, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + position);
    }

    /** Chooses the track menu's entry of this group for a row. */
    boolean chooseGroup(int group, int position) {
        return chooseGroup(page, group, position);
    }

    static boolean chooseGroup(Activity page, int group, int position) {
        return page.onContextItemSelected(new RoboMenu(page).add(group, position, 0, ""));
    }
}
