/*
 * Robolectric tests that start each web page activity and check the asset page it loads, its
 * title, and what happens when its links are followed. href reads the asset file the WebView last
 * loaded and pulls out the first link with a given scheme, and click hands a URL to the WebView's
 * client as a real link tap would. Each check then reads the intent that was started, or the
 * latest toast. The shared ShadowApplication is set in setUp before every test, and
 * getNextStartedActivity consumes the intents queued on it.
 */
package com.mivorio.dev137436.app249763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each web page, started as the home screen starts it, with the links of its own asset page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static final Class<?>[] WEB_PAGES = {Html56884.class, Custompage454981.class, Custompage463011.class, Custompage463045.class};

    private ShadowApplication app;

    @Before
    public void setUp() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Turns on Robolectric's strict check, so starting an activity that no app can resolve
        // fails as on a device instead of being silently recorded.
        app.checkActivities(true);
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> page) {
        // setup() runs create, start, postCreate and resume, so the WebView has loaded its first
        // page before any test reads it.
        return Robolectric.buildActivity((Class<Activity>) page).setup().get();
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /** Follows a link of the page as the WebView would, and tells whether the page kept it. */
    private static boolean click(Activity page, String url) {
        WebView view = webView(page);
        // A true result means the page's client handled the URL itself; false means the WebView
        // would load it in place.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static String href(Activity page, String prefix) throws Exception {
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // The "\\A" delimiter makes next() return the whole file as one token. The prefix goes
            // into the regex unescaped, and only the first matching href is used, e.g. prefix
            // "tel:" captures the value of href="tel:...".
            Matcher m = Pattern.compile("href=\"(" + prefix + "[^\"]*)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(url + " has a " + prefix + " link", m.find());
            return m.group(1);
        }
    }

    @Test
    public void eachPageShowsItsContent() throws Exception {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            // Each page must load index.html from an asset folder named after its class.
            assertEquals("file:///android_asset/" + pageClass.getSimpleName() + "/index.html", shadowOf(webView(page)).getLastLoadedUrl());
            // Called only for its assertion that the page carries a mivorio: link.
            href(page, "mivorio:");
            // The title string is looked up by the name "<SimpleName>_activity_title"; if no such
            // string exists, getIdentifier gives 0 and getString throws.
            assertEquals(page.getString(page.getResources().getIdentifier(pageClass.getSimpleName() + "_activity_title", "string", page.getPackageName())),
                    page.getTitle());
        }
    }

    @Test
    public void appLinkOpensTheOtherPage() throws Exception {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            String link = href(page, "mivorio:");
            assertTrue(click(page, link));
            Intent opened = app.getNextStartedActivity();
            assertEquals("com.mivorio.dev137436.app249763." + link.substring("mivorio://".length()), opened.getComponent().getClassName());

            // An unknown target is still consumed, but no activity starts and a toast names the
            // link instead.
            assertTrue(click(page, "mivorio://Nowhere"));
            assertNull(app.getNextStartedActivity());
            assertEquals("Could not open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkWithAPathOpensThatAssetPage() {
        Activity page = start(Html56884.class);
        click(page, "mivorio://Custompage463045/more.html");
        // The started intent is passed to the new activity so it can see the path part of the
        // link.
        Activity other = Robolectric.buildActivity(Custompage463045.class, app.getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/Custompage463045/more.html", shadowOf(webView(other)).getLastLoadedUrl());
    }

    @Test
    public void telLinkOpensTheDialer() throws Exception {
        // Registers a dialer activity with a DIAL/tel filter, so the strict start check can
        // resolve the dial intent.
        ComponentName dialer = new ComponentName("org.example.dialer", "org.example.dialer.Dial");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            assertTrue(click(page, href(page, "tel:")));
            Intent dial = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // For a tel: URI the scheme-specific part is the bare number.
            assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        }
    }

    @Test
    public void smsLinkWithABodyGoesToTheMessagingAppWithItsText() throws Exception {
        Activity page = start(Html56884.class);
        String link = href(page, "sms:");
        // Clears earlier toasts so the assertion below sees only this click's toast.
        ShadowToast.reset();
        assertTrue(click(page, link));
        // With no sms handler registered yet, the click is consumed but starts nothing.
        assertNull(app.getNextStartedActivity());
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());

        HomeScreenTest.handle("sms", "messages");
        assertTrue(click(page, link));
        Intent sms = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getScheme());
        assertEquals("+15550100", sms.getData().getSchemeSpecificPart());
        // The link's body text must arrive in the sms_body extra, apart from the number.
        assertEquals("Hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void mailtoLinkWithoutMailAppShowsTheToast() throws Exception {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            // Reset for each page, so a toast left by the previous page cannot satisfy the check.
            ShadowToast.reset();
            assertTrue(click(page, href(page, "mailto:")));
            assertNull(app.getNextStartedActivity());
            assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void otherSchemesGoToTheBrowser() {
        HomeScreenTest.handle("ftp", "browser");
        for (Class<?> pageClass : new Class<?>[] {Custompage454981.class, Custompage463011.class, Custompage463045.class}) {
            Activity page = start(pageClass);
            // https links are left to the WebView, so the client returns false and starts nothing.
            assertFalse(click(page, "https://localhost/page.html"));
            assertTrue(click(page, "ftp://localhost/file.txt"));
            assertEquals("ftp://localhost/file.txt", app.getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void refreshReloads() {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
            // One reload is expected because each page is a fresh activity with its own WebView.
            assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
        }
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            ShadowWebView web = shadowOf(webView(page));
            // While the WebView has history, Back must go back in it and leave the activity open.
            web.setCanGoBack(true);
            pressBack(page);
            assertEquals(1, web.getGoBackInvocations());
            assertFalse(page.isFinishing());

            web.setCanGoBack(false);
            pressBack(page);
            // The count stays at 1: with no history, Back skips goBack and finishes the activity.
            assertEquals(1, web.getGoBackInvocations());
            assertTrue(page.isFinishing());
        }
    }

    private static void pressBack(Activity page) {
        // Both down and up events are sent, so the test works whether the page acts on key down,
        // key up or the default back handling.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void upReturnsHome() {
        for (Class<?> pageClass : WEB_PAGES) {
            Activity page = start(pageClass);
            assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
            // Up must start the home activity Activity000 and finish the page, not only go back.
            assertEquals(Activity000.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
            assertTrue(page.isFinishing());
        }
    }
}
