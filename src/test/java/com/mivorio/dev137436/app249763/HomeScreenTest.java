/*
 * Robolectric tests of the app's launch: the launcher intent resolves to Activity000, whose
 * ListView of pages is printed and checked. start() resolves the MAIN/LAUNCHER intent for this
 * package, asserts that it names Activity000, builds that activity with setup() and returns the
 * list. One test checks every row title and that a row opens its page. The other drives the last
 * row, the store entry, through three states of installed apps that handle() registers in the
 * ShadowPackageManager.
 */
package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The app's start (README runs this class): the launcher opens the home screen, printed here. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private static ListView start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving through the package manager checks that the manifest declares Activity000 as
        // the launcher activity of this package.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(Activity000.class.getName(), launcher.activityInfo.name);
        // Built with the same intent the launcher would send, and run through create, start and
        // resume by setup().
        Activity home = Robolectric.buildActivity(Activity000.class, main).setup().get();
        return (ListView) home.findViewById(R.id.pages);
    }

    @Test
    public void startsOnTheHomeScreenWhichListsThePages() {
        ListView list = start();
        StringBuilder shown = new StringBuilder();
        // Each row's text comes from its item's toString and is followed by a newline, which is
        // why the expected string ends in "\n".
        for (int i = 0; i < list.getCount(); i++) {
            shown.append(list.getItemAtPosition(i)).append('\n');
        }
        System.out.print("Home screen:\n" + shown);
        assertEquals("HTML archive\nCustom page one\nCustom page two\nCustom page three\nRadio 24794\nRadio 24795\nRadio 24796\nRadio 24799\nRadio 24800\nRadio 24803\nRadio 24804\nRadio 24806\nRadio 24807\nRadio 24808\nRadio 24809\nRadio 24810\nRadio 24811\nRadio 24812\nRadio 24813\nRadio 24814\nRadio 24815\nRadio 24816\nRadio 24817\nRadio 24818\nRadio 24819\nRadio 24820\nRadio 24821\nRadio 24822\nRadio 24823\nRadio 24824\nRadio 24825\nRadio 24826\nRadio 69408\nRadio 92958\nRadio 92959\nRadio 92960\nRate this app\n", shown.toString());

        // Position 2 is the row "Custom page two" in the printed list; clicking it must start
        // Custompage463011.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Custompage463011.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensMarketAndFallsBackToTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes startActivity fail when no activity resolves the intent, so the page's fallback
        // paths actually run.
        shadowOf(app).checkActivities(true);
        ListView list = start();
        // The store entry is the last row, "Rate this app": with 37 rows, its position is 36.
        int store = list.getCount() - 1;

        list.performItemClick(null, store, store);
        // With no app for market: or http: links, the click ends in a toast.
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        // With only a browser installed, the http: store page is opened. Once a market: handler is
        // added too, the market link is chosen, so market is preferred when both can be opened.
        handle("http", "browser");
        list.performItemClick(null, store, store);
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app249763",
                shadowOf(app).getNextStartedActivity().getDataString());

        handle("market", "store");
        list.performItemClick(null, store, store);
        assertEquals("market://details?id=com.mivorio.dev137436.app249763", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Installs an app whose activity views links of the scheme. */
    static void handle(String scheme, String app) {
        // Adds the component if it is missing and gives it a VIEW filter with DEFAULT and
        // BROWSABLE, which is what startActivity needs to resolve a link of that scheme to it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("org.example." + app, "org.example." + app + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }
}
