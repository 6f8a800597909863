/*
 * Shows bundled HTML pages in a WebView and sends links with special schemes to other apps.
 * onCreate sets up the WebView, attaches PageClient and ChromeClient, and loads an asset path from
 * the launching intent, a saved state, or a page from a string resource, in that order of
 * preference. PageClient.handleUrl decides for each URL whether the WebView loads it or an intent
 * is launched, and records lastUrl so that a later about:blank navigation can replay it.
 * ChromeClient's geolocation prompt stores its callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it. onPageStarted and onPageFinished toggle
 * pageLoading, which drives the expanded state of the refresh menu item.
 */
package com.mivorio.dev137436.app249763;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html56884 extends MivorioActivity {

    /**
     * While false, sms and smsto links go to an SMS intent. While true, those links and every
     * other non-local URL not matched by an earlier scheme branch are converted and opened in an
     * outside browser.
     */
    private boolean customUrlHandling = false;
    /**
     * -1 means not yet resolved; onCreate fills it from StationNames only while it still holds -1.
     */
    int themeId = -1;
    WebView webView;
    /**
     * True between onPageStarted and onPageFinished, so a menu built in the middle of a load can
     * still start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether a site's location prompt
     * is answered or denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    private int requestCode = -1;
    MenuItem refreshItem;
    /**
     * Requested with request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions =  {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * These two hold the WebView's unanswered location request between the prompt and the
     * permission result.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        /*
        * Hands special schemes to external apps; returns true when the WebView should not load the URL itself.
        */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // App links are tested before any scheme, and the method returns true even when
            // opening fails, so the WebView never loads them itself.
            if (UriChecks.isAppLink(uri)) {
                if (!AppLauncher.openAppLink(Html56884.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Uri newUri = UriBuilder.rewrite(UriChecks.toTelUri(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
                return true;
            } else if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriBuilder.rewrite(uri, 5432);
                launchUriIntent(uri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // Like every intent-launching branch here, this returns true whether or not an app
                // was found; a failure only shows the given toast.
                uri = UriBuilder.rewrite(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriBuilder.rewrite(uri, 5418);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriBuilder.rewrite(uri, 5432);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriBuilder.rewrite(uri, 5383);
                launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (customUrlHandling) {
                Uri webUri = null;
                String newUrl = null;
                try {
                    if (UriChecks.isLocalUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    webUri = UriBuilder.toWebUri(uri);
                    newUrl = webUri.toString();
                // Only a missing browser is caught here; other exceptions from openInBrowser reach
                // the outer catch with webUri already set.
                try {
                    AppLauncher.openInBrowser(view.getContext(), newUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                lastUrl = newUrl;
                return true;
                } catch (Exception e) {
                    // The toast names the most specific URI known: the original for local URLs,
                    // the converted webUri if conversion succeeded, otherwise the original again.
                    if (UriChecks.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    } else if (webUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Blank page: handle the last URL again if it had a special scheme, otherwise reload it
                Uri backUri = Uri.parse(lastUrl);
                boolean useLastUrl = false;
                if (backUri != null) {
                    String backUriScheme = backUri.getScheme();
                    useLastUrl = ("mivorio".equals(backUriScheme) || "tel".equals(backUriScheme) || "mailto".equals(backUriScheme) || "geo".equals(backUriScheme) || "market".equals(backUriScheme) || "vnd.youtube".equals(backUriScheme) || "sms".equals(backUriScheme) || "smsto".equals(backUriScheme));
                }
                if (useLastUrl) {
                    // The last URL had a special scheme, so it is dispatched again rather than
                    // loaded. Apart from "mivorio", each listed scheme is handled by an earlier
                    // branch, so this call never reaches the about:blank branch again.
                    handleUrl(view, backUri);
                    return true;
                } else {
                    // Loading lastUrl replaces the blank page, and returning true keeps the
                    // WebView from loading about:blank itself.
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Every other URL loads in the WebView and becomes the replay target for
                // about:blank.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Entry point on API 24 and above; it passes the request's URI straight to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * On older APIs a null or empty URL is swallowed and stored as lastUrl without being
         * parsed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }


        /**
         * Records the URI as lastUrl before launching, so about:blank can replay it. Any exception
         * from building or starting the intent becomes a toast, skipped when errorMessage is 0,
         * and a false result, which handleUrl ignores.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            Intent intent = null;
            try {
                intent = new Intent(action, uri);
                Html56884.this.startActivity(intent);
            } catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern as launchActionIntent, except AppLauncher builds the intent from the URI
         * and scheme, and failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String urlScheme) {
            lastUrl = uri.toString();
            Intent intent = null;
            try {
                intent = AppLauncher.createSmsIntent(uri, urlScheme);
                Html56884.this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }


        /**
         * Every resource request passes through unchanged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * If the menu is not built yet, refreshItem is null and onCreateOptionsMenu catches up
         * through pageLoading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared before collapsing so a menu rebuilt afterwards does not restart the
            // animation.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Relies on the CookieSyncManager instance created in onCreate before the WebView was
            // set up.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Load errors are ignored, so no message appears for a failed page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request grows the quota to twice the estimate; an estimate of 5 MB asks for 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Enabled with both permissions granted, access is allowed at once but not retained,
            // since the third argument is false. Without them, the callback is stored, a rationale
            // dialog appears if either permission calls for one, or permissions are requested
            // directly. Disabled, the site is denied.
            if (geolocationEnabled) {
                // We can only deal with the request if we have the requisite privileges
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html56884.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html56884.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    Html56884.this.pendingGeoCallback = callback;
                    Html56884.this.pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html56884.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html56884.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        // Cancel denies right away; OK requests the permissions and leaves the
                        // callback pending for onRequestPermissionsResult.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html56884.this.pendingGeoCallback.invoke(Html56884.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html56884.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button also denies, so the site is not
                        // left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html56884.this.pendingGeoCallback.invoke(Html56884.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html56884.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html56884.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html56884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected void onDestroy() {
        // The WebView is destroyed before the base class tears down the activity.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1)
            themeId = StationNames.getNameResId(this);
        setToolbarTitle(R.string.Html56884_activity_title);
        // getStringExtra gives null when the extra is absent, hence the null check before loading.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev137436.app249763.NAVIGATION_PAGE");
        }

        // Must come before the getInstance calls in onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from this app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        //Sets up zoom and Pinch support
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open as a typed ACTION_VIEW intent with the URL and MIME type; if no app
        // handles that, the URL goes to a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    AppLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });
        // An intent page takes precedence over saved state, so when both exist the saved history
        // is not restored.
        if (url != null && !url.equals("")) {
            final String fullUrl = "file:///android_asset/Html56884" + url;
            webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
            // Restore the saved state
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html56884_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the content ad layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Cached for startRefreshAnimation and onPageFinished, which run outside the menu
        // callbacks.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item serves as the loading indicator; this does nothing until the menu
     * exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading fires onPageStarted, which starts the animation again.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection. Cookie syncing stops while paused
        // and restarts in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Only the three reflection
     * exceptions are swallowed; any other exception propagates.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 acts only while a location request is pending; with none pending it falls through
        // to default, which passes the result to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // Granted only when results exist and every entry is granted: [GRANTED,
                    // DENIED] gives false, and an empty array from a cancelled request gives
                    // false.
                    boolean permissionGranted = false;
                    if (grantResults.length > 0) {
                        permissionGranted = true;
                        for (int i : grantResults) {
                            if (i != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    // Cleared after answering so a later result cannot invoke the same callback
                    // again.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            // other 'case' lines to check for other
            // permissions this app might request
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The names come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


}
