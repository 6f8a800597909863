/*
 * Hosts one WebView screen that loads a page from the launching intent, from saved state or from a
 * default string resource, and sends every link click through a custom client.
 * PageWebViewClient.handleUrl picks a path by URI scheme: hand the URI to another app through an
 * intent, open it in an external browser, or let the WebView load it. It records the URL it acted
 * on in lastUrl so that a later about:blank navigation can be replayed. PageChromeClient answers
 * geolocation prompts, keeping the WebView callback and origin in activity fields while runtime
 * location permission is requested, and onRequestPermissionsResult completes and clears them.
 * Lifecycle hooks forward pause, resume and destroy to the WebView and to cookie sync, while
 * pageLoading and refreshItem keep the toolbar refresh spinner in step with page loads.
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
import java.lang.reflect.Method;

public class Custompage463011 extends MivorioActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having already run.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every
	 * use checks for null.
	 */
	MenuItem refreshItem;

	/**
	 * Filled once in onCreate from StationNames while it still holds the -1 sentinel.
	 */
	int navigationIndex = -1;
	private int unusedIndex = -1;

	/**
	 * When true, sms and smsto links skip launchIntent and fall into the external-link branch, and
	 * any non-local link leaves the WebView for the browser.
	 */
	private boolean interceptExternalLinks = true;
	/**
	 * Set by onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built in the
	 * middle of a load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every page request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Requested as a pair with request code 1, the code onRequestPermissionsResult matches on.
	 */
	private static String[] LOCATION_PERMISSIONS = { 
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION};

	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Holds a geolocation prompt that is waiting for the runtime permission result; set together
	 * with geolocationOrigin and cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failing call is ignored, so on API levels that lack the method the call
	 * does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null){
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// fail silently
			} catch (IllegalAccessException e) {
				// fail silently
			} catch (InvocationTargetException e) {
				// fail silently
			}
       	}
	}

	/**
	 * Expands the refresh action view to show the spinner; does nothing until the menu exists.
	 */
	protected final void startRefreshSpinner() {
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Custompage463011_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Custom Page";
	}
	
    @Override
    protected boolean getHandleCustomWindowColor(){
    	return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

	@Override
    protected boolean isParentReachable(){
    	// Delegates to the static helper shared by every instance of this class, asking about the
    	// "material" theme.
    	return themeHelper.isReachable(this, "material");
    }
	
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(navigationIndex == -1)
			navigationIndex = StationNames.getNameResId(this);
		
		setToolbarTitle(R.string.Custompage463011_activity_title);

		// Creates the CookieSyncManager singleton, which must exist before onResume, onPause and
		// onPageFinished call getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		
		if(geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
	
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the database directory from the package name, giving one storage path per
		// installed app.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
				+ "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older devices keep the defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
			@SuppressWarnings("deprecation")
			final boolean pluginsEnabled = true;
			if(pluginsEnabled)
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while still allowing pinch zoom whenever zoomEnabled is
		// set.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download URL and its mimetype to an ACTION_VIEW intent; if no app can take
		// it, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {      
		      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {          
		        Intent i = new Intent(Intent.ACTION_VIEW);          
		        i.setDataAndType(Uri.parse(url), mimetype);          
		        try {
		        	startActivity(i);
		        } catch(ActivityNotFoundException e) {
		        	AppLauncher.openInBrowser(webView.getContext(), url);
		        }
		      }
		    }); 
		
		// getStringExtra returns null when the extra is absent, which the check below treats the
		// same as an empty value.
		String navigationPage = "";	
		Intent intent = getIntent();
		if(intent != null){
			navigationPage = intent.getStringExtra("com.mivorio.dev137436.app249763.NAVIGATION_PAGE");
		}
	
		if(navigationPage != null && !navigationPage.equals("")){
			//Page passed in the intent
			String pageUrl = "file:///android_asset/" + "Custompage463011" + navigationPage;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			//Restore saved state
			webView.restoreState(savedInstanceState);
		}else{
			//Default content
	        webView.loadUrl(getString(R.string.Custompage463011_webview_content));
		}

		//Ad
		final LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdHelper.loadAd(this, layout, AdSettings.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for the spinner helpers; if a load began before the menu existed, the spinner
        // starts now.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading)
        	startRefreshSpinner();
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout, AdSettings.AdPosition.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		// Destroys the WebView before the activity tears down so its resources are released while
		// the view is still attached.
		if(webView != null)
			webView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks WebView history first and only leaves the screen when there is
	    // nothing to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.refresh:
        	if(webView != null)
        		webView.reload();
            return true;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both in the opposite
		// order.
		invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 while a prompt is pending; any other result goes to the
		// superclass.
		if(requestCode == 1 && geolocationCallback != null && geolocationOrigin != null){
			boolean allowed = false;
			
			// Access is granted only if the result array is non-empty and every entry is granted.
			// For example, {GRANTED, DENIED} yields false, and an empty array from an interrupted
			// request also yields false.
			if(grantResults.length > 0){
				allowed = true;
				for(int i : grantResults){
					if(i != PackageManager.PERMISSION_GRANTED){
						allowed = false;
						break;
					}
				}
			}
			
			// Answers without retaining the decision, then clears both fields so a later result
			// cannot reuse a stale callback.
			geolocationCallback.invoke(geolocationOrigin, allowed, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		}else{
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
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Pairs with restoreState in onCreate, which is used only when the intent names no page.
	    webView.saveState(outState);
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
	protected void setContentView(){
	        setContentView(R.layout.webview_main);
	}

	private final class PageWebViewClient extends WebViewClient {
		
		/**
		 * The last URL the client acted on; the about:blank branch replays it.
		 */
		String lastUrl = "";

		/**
		 * Builds the SMS intent through AppLauncher and starts it. lastUrl is recorded before the
		 * attempt, so a failure is remembered too; any exception shows a toast and returns false.
		 */
		private boolean launchIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			boolean launched = false;
			try {
				Intent mmsIntent = AppLauncher.createSmsIntent(uri, scheme);
				startActivity(mmsIntent);
				launched = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), 
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();			
			}

			return launched;
		}
		
		/**
		 * Starts a plain intent for the action and URI; an errorMsgId of 0 suppresses the toast on
		 * failure.
		 */
		private boolean launchActionWithFallback(String intentAction, Uri uri, int errorMsgId) {
			boolean launched = false;
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				launched = true;
			} catch (Exception e) {
				if(errorMsgId != 0)
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
			}
			return launched;
		}
		
		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, false to
		 * let the WebView load it. Order matters: app links and tel are checked before
		 * interceptExternalLinks, so those never reach the browser, while sms reaches launchIntent
		 * only when interception is off.
		 */
		private boolean handleUrl(final WebView view, final Uri uri){
			
			boolean urlHandled = true;
			String scheme = uri.getScheme();
			
			final String url = uri.toString();
			
			if(UriChecks.isAppLink(uri)){
        		//Mivorio Deeplink
        		if(!AppLauncher.openAppLink(Custompage463011.this, uri)){
        			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        		}	
        		lastUrl = uri.toString();			
			}else if("tel".equals(scheme)){
				// Normalizes the URI with toTelUri and rewrites it before opening the dialer,
				// which only pre-fills the number and does not place a call.
				final Uri phoneUri = UriBuilder.rewrite(UriChecks.toTelUri(uri), 5432);
        		launchActionWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
	        }else if(!interceptExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        		launchIntent(UriBuilder.rewrite(uri, 5432), scheme);
	        }else if("mailto".equals(scheme)){
        		launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_email_clients_configured);
	        }else if("geo".equals(scheme)){
        		launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
	        }else if("market".equals(scheme)){
	        	launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
	        }else if("vnd.youtube".equals(scheme)){
	        	launchActionWithFallback(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
	        }else if(interceptExternalLinks) {
				Uri httpsUri = null;
				String httpsUrl = null;
				try {
					if(UriChecks.isLocalUrl(uri)){
						lastUrl = url;
						urlHandled =  false;
					}else{
						httpsUri = UriBuilder.toWebUri(uri);
						httpsUrl = httpsUri.toString();
						
						try{
							AppLauncher.openInBrowser(view.getContext(), httpsUrl);
						}catch(ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						urlHandled = true;
						lastUrl = httpsUrl;
					}
				}catch(Exception e){
					if(UriChecks.isLocalUrl(uri)){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}else if(httpsUri != null){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(httpsUri)), Toast.LENGTH_SHORT).show();
						lastUrl = httpsUrl;
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}	
				}
        	}else if("file:///android_asset/webkit/".equals(url)){
        		//Do not prevent loading for webview cache, load assets, or Javascript functions
        		urlHandled = false;
			}else if("about:blank".equalsIgnoreCase(url)){
				// Replays lastUrl: if it used one of the intent-launching schemes it is routed
				// through handleUrl again, otherwise it is reloaded in the WebView; either way the
				// blank page itself is consumed.
				final Uri canceledUri = Uri.parse(lastUrl);
				boolean lastWasScheme = false;
				if(canceledUri != null){
					String lastScheme = canceledUri.getScheme();
					lastWasScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				
				if(lastWasScheme){
					handleUrl(view, canceledUri);
					urlHandled = true;
				}else{	        	
					view.loadUrl(lastUrl);
					urlHandled = true;
				}
			}else {
    			// Any other URL loads in the WebView and becomes the new lastUrl.
    			lastUrl = url;
    			urlHandled = false;
            }
			
            return urlHandled;
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, collapses the spinner and flushes cookies once each page
			// finishes.
			pageLoading = false;
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshSpinner();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
		}	
		
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url){
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * API 24 and later deliver a request object whose Uri is passed on directly; older
		 * versions use the String overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
	@SuppressWarnings("deprecation")
	@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed without loading and recorded as lastUrl.
			if(urlString != null && !urlString.equals("")){
				return handleUrl(view, Uri.parse(urlString));
			}else{
				lastUrl = urlString;
				return true;
			}
		}
	}
	
	private final class PageChromeClient extends WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, so 5 MB estimated becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if(geolocationEnabled){
				
				// The prompt is answered at once only when both fine and coarse location are
				// already granted.
				boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage463011.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage463011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				if(granted){
					callback.invoke(origin, true, false);

				}else{
					
					// Stored before any request is made, because the answer arrives asynchronously
					// in onRequestPermissionsResult.
					geolocationCallback = callback;
					geolocationOrigin = origin;
										
					// When a rationale is due, a dialog explains the request first: OK asks for
					// permission, while Cancel or dismissing the dialog denies the page.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage463011.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage463011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)){

						final String description = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage463011.this, LOCATION_PERMISSIONS, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Custompage463011.this)
												.setMessage(description)
												.setPositiveButton(android.R.string.ok, dialogListener)
												.setNegativeButton(android.R.string.cancel, dialogListener)
												.setOnCancelListener(cancelListener)
												.create()
												.show();
						
					}else{
						// No rationale is needed, so the permission is requested straight away.
						ActivityCompat.requestPermissions(Custompage463011.this, LOCATION_PERMISSIONS, 1);
					}
				}

			}else{
				// With geolocation disabled, the page is denied and the answer is not retained.
				callback.invoke(origin, false, false);
			}
			
		}
	}

}
