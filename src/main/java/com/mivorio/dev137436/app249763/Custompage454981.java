/*
 * An activity that hosts one WebView and loads a page into it. It first configures the WebView,
 * then loads an asset page named by an intent extra, restores a saved back stack, or loads a
 * default URL from resources. The chrome client grants storage quota and routes location requests
 * through runtime permissions, holding the WebView callback and origin in fields until
 * onRequestPermissionsResult answers them. The web view client decides for each URL whether the
 * WebView loads it or another app receives it. The loading flag and the refresh menu item are
 * shared between menu creation and the page start and finish callbacks, so the refresh action view
 * tracks page loads.
 */
package com.mivorio.dev137436.app249763;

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

public class Custompage454981 extends MivorioActivity {
/**
 * -1 means no theme has been chosen yet; onCreate fills it only in that case.
 */
int colorTheme = -1;
android.webkit.WebView webView;
MenuItem refreshItem;
/**
 * Both location permissions are requested together under request code 1, which is the code
 * onRequestPermissionsResult matches.
 */
private static String[] locationPermissions = { 
	android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION
};
/**
 * Static, so one helper serves every instance; isParentReachable asks it about the "material" key.
 */
private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
/**
 * The pending WebView geolocation callback and its origin are set when a permission request or
 * rationale dialog starts, and onRequestPermissionsResult clears them after answering.
 */
private GeolocationPermissions.Callback geoCallback = null;
private String geoOrigin = null;
private int pendingIndex = -1;

/**
 * When true, handleUrl's fallback branch opens non-local URLs in an external browser, and
 * sms/smsto links reach that branch instead of the SMS intent.
 */
private  boolean internalLinks = true;
/**
 * onPageStarted sets this and onPageFinished clears it, so a menu created in the middle of a load
 * can still show the refreshing state.
 */
private  boolean isLoading = false;
/**
 * Gates both the WebView geolocation setting and the prompt handler; while it is false, every
 * location request is denied at once.
 */
private  boolean geolocationEnabled = false;
/**
 * A single switch that drives all four zoom and viewport settings applied in onCreate.
 */
private  boolean zoomEnabled = true;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or an
	 * exception it throws is swallowed, so the call becomes a no-op, as it also is while webView
	 * is null.
	 */
	private  void invokeWebViewMethod(String methodName) {
		if (webView != null) {
    		try {
    			WebView.class
						.getMethod(methodName)
						.invoke(webView);
    		}
    		catch (java.lang.NoSuchMethodException e) {}
    	    catch (java.lang.IllegalAccessException e) {}
    	    catch (java.lang.reflect.InvocationTargetException e) {}				
		}
	}

/**
 * refreshItem stays null until onCreateOptionsMenu runs, so a call made before then does nothing;
 * onCreateOptionsMenu checks isLoading later to catch up.
 */
protected final void setRefreshing() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
}

@Override
protected  String getActivityTitleForAnalytics() {
	return getString(R.string.Custompage454981_activity_title);
}

@Override
protected  String getActivityTypeForAnalytics() {
	return "Custom Page";
}

@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}

@Override
protected  boolean isDetailActivity() {
	return false;
}

@Override 
protected boolean isParentReachable() {
	return activityHelper.isReachable(this, "material"); 
}

@Override
public String[] getParentClassNamesArray() { 
	return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isToolbarEnabled() { 
	return true; 
}

@Override
public void onBackPressed() {

	{
		super.onBackPressed();
	}
}

@Override
@SuppressWarnings("deprecation")
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	// Runs only while colorTheme still holds its -1 default.
	if (colorTheme == -1) {
		colorTheme = StationNames.getNameResId(this);
	}

			setToolbarTitle(R.string.Custompage454981_activity_title);

            // This instance must exist before the later getInstance calls in onResume, onPause and
            // onPageFinished.
            CookieSyncManager.createInstance(this);
            webView = (WebView) findViewById(R.id.webView1);
			webView.setWebChromeClient(new CustomChromeClient());
			if (geolocationEnabled) {
				webView.getSettings().setGeolocationEnabled(true);
			}
			webView.setWebViewClient(new CustomWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setLightTouchEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            // The path is built from the package name, so package "a.b" gives
            // "/data/data/a.b/databases/".
            webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
			webView.getSettings().setDomStorageEnabled(true);
			// Each download goes to whatever app views the URL with its MIME type; if no app
			// accepts it, the URL is handed to openInBrowser instead.
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimeType);
					try {
						startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						com.mivorio.dev137436.app249763.AppLauncher.openInBrowser(webView.getContext(), url);
					}
				}
			});

            // The mixed-content and third-party cookie settings exist only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
			// Built-in zoom follows zoomEnabled while the on-screen zoom buttons stay hidden, so
			// zooming works by pinch only.
			webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
            webView.getSettings().setUseWideViewPort(zoomEnabled);

			String url = "";
			Intent intent = getIntent();
			if(intent != null) {
				url = intent.getStringExtra("com.mivorio.dev137436.app249763.NAVIGATION_PAGE");
			}

			if (url != null && !url.equals("")) {

				url = "file:///android_asset/Custompage454981" + url;

	            webView.loadUrl(url);
			}
			else if (savedInstanceState != null) {
				 // A saved state is reached only when no extra is present, so an extra reloads its
				 // page even after the activity is recreated.
				 webView.restoreState(savedInstanceState);
			}
			else {
				url = getString(R.string.Custompage454981_webview_content);
	            webView.loadUrl(url);
			}

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	
	// Inflate the menu; this adds items to the action bar if it is present.
	MenuInflater menuInflator = this.getMenuInflater();
	menuInflator.inflate(R.menu.webview_options_menu, menu);

	// The item is kept for setRefreshing and for collapsing in onPageFinished.
	refreshItem = menu.findItem(R.id.refresh);

	// A page load that began before the menu existed is shown now.
	if (isLoading) {
		setRefreshing();
	}

	return super.onCreateOptionsMenu(menu);
	
}

@Override 
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	
	LinearLayout adHolder;
	
	adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);	
	// Repeats the content ad load into the same layout that onCreate used.
	AdHelper.loadAd(this, adHolder, AdSettings.AdPosition.CONTENT);
}

@Override
protected void onDestroy() {

	// The WebView is destroyed before super.onDestroy runs.
	if (webView != null)
		webView.destroy();
	super.onDestroy();

}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back first steps through the WebView history; only when no history remains does the key go
	// to super.
	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		webView.goBack();
		return true;
	}
	
	return super.onKeyDown(keyCode, event);
}

@Override 
public boolean onOptionsItemSelected(MenuItem item) { 
	// Any item other than refresh goes to super; refresh reloads the page and is reported as
	// consumed even when webView is null.
	if (item.getItemId() != R.id.refresh) {
		return super.onOptionsItemSelected(item);
	}
	if (webView != null) {
		webView.reload();
	}
	return true;
}

@Override
protected void onPause() {
	super.onPause();

	invokeWebViewMethod("onPause");

	// Cookie syncing stops here and is restarted in onResume.
	CookieSyncManager.getInstance().stopSync();
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	boolean handled = false;
	// A result is handled here only for request code 1 with a callback pending; every other result
	// goes to super.
	if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
		boolean granted = false;
		// Permission is granted only if every result is granted, and the first denial ends the
		// loop with false. For example {GRANTED, DENIED} gives false, and an empty array, as from
		// a cancelled request, also leaves false.
		if (grantResults.length > 0) {
			for (int grantResult: grantResults) {
				if (grantResult == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
				else {
					granted = false;
					break;
				}
			}
		}
		// Passing false for the retain flag makes the WebView ask again on the next request
		// instead of remembering this answer.
		geoCallback.invoke(geoOrigin, granted, false);
		// Clearing both fields lets later, unrelated results fall through to super.
		geoCallback = null;
		geoOrigin = null;
		handled = true;
	}

	if (!handled) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}

@Override
protected void onResume() {
	super.onResume();

	invokeWebViewMethod("onResume");

	CookieSyncManager.getInstance().startSync();
}

@Override
public void onSaveInstanceState(Bundle toSave) {
	super.onSaveInstanceState(toSave);
	// The back stack is stored in the same bundle that onCreate later passes to restoreState.
	webView.saveState(toSave);
}

@Override
protected void onStart() {
	super.onStart();
}

@Override
protected void onStop() {
	super.onStop();
}

@Override
protected void setContentView() {
	setContentView(R.layout.webview_main);
}

private final class CustomChromeClient extends WebChromeClient {
	@Override
	public void onExceededDatabaseQuota(String url, String databaseId,
			long currentQuota, long estimatedSize, 
			long totalUsedQuota, WebStorage.QuotaUpdater updater) {
		// The new quota is twice the estimated size, so an estimate of 5 MB allows 10 MB.
		updater.updateQuota(estimatedSize * 2);
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		if (geolocationEnabled) {
			// If both permissions are already held, the request is granted without a prompt and is
			// not retained.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage454981.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage454981.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			}
			else {
				// The callback and origin are stored so that the asynchronous permission result or
				// dialog answer can reach them.
				geoCallback = callback;
				geoOrigin = origin;

				// When the system asks for a rationale, a dialog explains first. OK starts the
				// permission request, while Cancel or dismissing the dialog denies the WebView
				// request.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage454981.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage454981.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String prompt = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener answer =
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									switch (i) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Custompage454981.this, locationPermissions, 1);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											geoCallback.invoke(geoOrigin, false, false);
											break;
									}
								}
							};

					DialogInterface.OnCancelListener cancelListener =
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialogInterface) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage454981.this);
					builder.setMessage(prompt)
							.setPositiveButton(android.R.string.ok, answer)
							.setNegativeButton(android.R.string.cancel, answer)
							.setOnCancelListener(cancelListener)
							.create().show();
				}
				else {
					// Without a rationale the request goes straight out, and its answer arrives in
					// onRequestPermissionsResult.
					ActivityCompat.requestPermissions(Custompage454981.this, locationPermissions, 1);
				}
			}
		}
		else {
			callback.invoke(origin, false, false);
		}
	}
}

private final class CustomWebViewClient extends WebViewClient {
	/**
	 * Holds the last URL handled or loaded; the about:blank branch of handleUrl either
	 * re-dispatches it or reloads it.
	 */
	String lastUrl = "";

	/**
	 * Records the URI in lastUrl before trying, so about:blank can replay it. It starts an intent
	 * with the given action and returns true if the start succeeds. On any exception it shows the
	 * fallback toast, unless the message id is 0, and returns false.
	 */
	private  boolean launchIntentWithFallback(String action, Uri intentUri, int fallbackMessage)
	{
		lastUrl = intentUri.toString();

		try {
			Intent intent = new Intent(action, intentUri);
			startActivity(intent);

			return true;
		}
		catch (Exception e) {
			if (fallbackMessage != 0) {
				Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	}

	/**
	 * Builds the intent through createSmsIntent with the link's scheme. Any failure shows the
	 * generic no-app toast and returns false.
	 */
	private boolean launchUriIntent(Uri intentUri, String scheme)
	{
		lastUrl = intentUri.toString();

		try {
			Intent intent = com.mivorio.dev137436.app249763.AppLauncher.createSmsIntent(intentUri, scheme);
			startActivity(intent);

			return true;
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

			return false;
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Clears the loading state, collapses the refresh view and flushes cookies to storage.
		isLoading = false;
		if (refreshItem != null) { 
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favIcon) {
		// Marks a load in progress and shows it on the refresh item.
		isLoading = true;
		setRefreshing();
	}
	/**
	 * This API 24+ overload and the string overload both end in handleUrl.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		return handleUrl(view, request.getUrl());
	}
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// A null or empty URL is swallowed: returning true keeps the WebView from loading it, and
		// it is recorded as lastUrl.
		if (url != null && !url.equals("")) {
			return handleUrl(view, Uri.parse(url));
		}
		lastUrl = url;
		return true;
	}

	/**
	 * Returns true when the URL is consumed and false when the WebView should load it. The checks
	 * run in this order: app links, tel, sms/smsto (only when internalLinks is false), mailto,
	 * geo, market, vnd.youtube, then the fallback. Each external branch returns true even if its
	 * launch failed, because a failed launch is reported by toast.
	 */
	private boolean handleUrl(WebView view, Uri intentUri)
	{
		boolean trapped = false;
		String eventScheme = intentUri.getScheme();
		String eventTarget = intentUri.toString();
		if (com.mivorio.dev137436.app249763.UriChecks.isAppLink(intentUri)) {
			boolean launched = com.mivorio.dev137436.app249763.AppLauncher.openAppLink(Custompage454981.this, intentUri);
			if (!launched) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, com.mivorio.dev137436.app249763.UriChecks.getDisplayString(intentUri)),
						Toast.LENGTH_SHORT).show();
			}
			lastUrl = intentUri.toString();
			trapped = true;
		}
		else if ("tel".equals(eventScheme)) {
			// The tel URI is normalised by toTelUri and then opened with ACTION_DIAL, which opens
			// the dialer without placing the call.
			launchIntentWithFallback(Intent.ACTION_DIAL, com.mivorio.dev137436.app249763.UriBuilder.rewrite(com.mivorio.dev137436.app249763.UriChecks.toTelUri(intentUri), 0x1538),
					R.string.dialer_not_available);
			trapped = true;
		}
		else if (!internalLinks && ("sms".equals(eventScheme) || "smsto".equals(eventScheme))) {
			launchUriIntent(com.mivorio.dev137436.app249763.UriBuilder.rewrite(intentUri, 0x1538), eventScheme);
			trapped = true;
		} else if ("mailto".equals(eventScheme)) {
			launchIntentWithFallback(Intent.ACTION_VIEW, com.mivorio.dev137436.app249763.UriBuilder.rewrite(intentUri, 0x152A),
					R.string.no_email_clients_configured);
			trapped = true;
		} else if ("geo".equals(eventScheme)) {
			launchIntentWithFallback(Intent.ACTION_VIEW, com.mivorio.dev137436.app249763.UriBuilder.rewrite(intentUri, 0x152A),
					R.string.no_app_found_to_open_map_location);
			trapped = true;
		} else if ("market".equals(eventScheme)) {
			launchIntentWithFallback(Intent.ACTION_VIEW, com.mivorio.dev137436.app249763.UriBuilder.rewrite(intentUri, 0x1538),
					R.string.no_app_found_to_open_market_link);
			trapped = true;
		} else if ("vnd.youtube".equals(eventScheme)) {
			launchIntentWithFallback(Intent.ACTION_VIEW, com.mivorio.dev137436.app249763.UriBuilder.rewrite(intentUri, 0x1507),
					R.string.no_app_found_to_open_url);
			trapped = true;
		}
		else {
			if (internalLinks) {
				Uri browserUri = null;
				String browserUrl = null;
				try {
					// Local URLs stay in the WebView. Any other URL is converted to a web URI and
					// opened externally, and a missing browser is reported by toast.
					if (!com.mivorio.dev137436.app249763.UriChecks.isLocalUrl(intentUri)) {
						browserUri = com.mivorio.dev137436.app249763.UriBuilder.toWebUri(intentUri);
						browserUrl = browserUri.toString();
						try {
							com.mivorio.dev137436.app249763.AppLauncher.openInBrowser(view.getContext(), browserUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = browserUrl;
						trapped = true;
					}
					else {
						trapped = false;
					}
				}
				catch (Exception e) {
					// The toast names whichever form of the URL the code had reached before the
					// failure: the local URL, the converted browser URI, or the original. The URL
					// is always treated as trapped.
					if (com.mivorio.dev137436.app249763.UriChecks.isLocalUrl(intentUri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, com.mivorio.dev137436.app249763.UriChecks.formatForDisplay(com.mivorio.dev137436.app249763.UriChecks.getDisplayString(intentUri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = eventTarget;
					}
					else if (browserUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev137436.app249763.UriChecks.getDisplayString(browserUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = browserUrl;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev137436.app249763.UriChecks.getDisplayString(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = eventTarget;
					}
					trapped = true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(eventTarget)) {
				// We allow this through
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(eventTarget)) {
				// about:blank: handle the last URL again if it used an external scheme, otherwise reload it.

				Uri lastUri = android.net.Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// A last URL with a non-web scheme is dispatched again, so lastUrl "tel:123"
					// reopens the dialer; any other scheme, such as https, is reloaded into the
					// WebView.
					boolean rerun =
						("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme));
					if (rerun) {
						handleUrl(view, lastUri);
						trapped = true;
					}
					else {
						// Reload the last URL
						view.loadUrl(lastUrl);
						trapped = true;
					}
				}
			}
			else {
				// Load in WebView
				trapped = false;
			}
		}

		// Only URLs left for the WebView to load are recorded here; the trapped branches set
		// lastUrl themselves or leave it unchanged.
		if (!trapped) {
			lastUrl = eventTarget;
		}

		return trapped;
	}
}
}
