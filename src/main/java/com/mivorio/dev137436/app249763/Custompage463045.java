/*
 * Hosts one page in a WebView inside the app's toolbar activity, together with a content ad slot.
 * onCreate configures the WebView, then loads an asset path passed as an intent extra, the
 * restored history, or a default URL from a string resource. Each link the page opens goes through
 * PageWebViewClient.handleUrl, which either returns false to let the WebView load it or hands it
 * to another app and returns true. PageChromeClient answers geolocation prompts, parking the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin while a runtime permission request
 * is outstanding, until onRequestPermissionsResult or the rationale dialog answers it. The
 * pageLoading flag and refreshItem link page start and finish events to the refresh action's
 * animation, and the lifecycle methods pause, resume and destroy the WebView and cookie syncing.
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
import android.support.v4.content.ContextCompat;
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

import com.mivorio.dev137436.app249763.AdSettings.AdPosition;

import java.lang.reflect.InvocationTargetException;

public class Custompage463045 extends MivorioActivity {
	/**
	 * Intent extra key. Its value is appended to the asset folder prefix in onCreate, so it should
	 * start with a slash.
	 */
	private static final String NAVIGATION_URL = "com.mivorio.dev137436.app249763.NAVIGATION_PAGE";

	/**
	 * onRequestPermissionsResult treats a result as the location request only when its code
	 * matches this one and a callback is pending. Any other result goes to the superclass.
	 */
	private static final int GEOLOCATION_PERMISSIONS_REQUEST_CODE = 0x01;

	/**
	 * Both location permissions are requested together, and the prompt handler only grants access
	 * at once when both are already held.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static ActivityHelper helper = new ActivityHelper();
	
	/**
	 * When true, non-local URLs open in an external browser and the sms/smsto branch is skipped.
	 * When false, unclaimed URLs load in the WebView and about:blank replays lastUrl.
	 */
	private boolean handleExternalUrls = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built during a load still shows the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
	 * origin.
	 */
	private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin only when a permission request or rationale dialog is
	 * started. onRequestPermissionsResult clears both after invoking the callback.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 marks the value as unset, and onCreate fills it in.
	 */
	int sessionId = -1;
	private int state = -1;
	
	/**
	 * Calls a public no-argument WebView method by name. Any lookup, access or invocation failure
	 * is swallowed, and nothing happens before the WebView exists.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(this.webView != null) {
			try {
				// Lifecycle methods are looked up by name so older WebView versions without them are skipped.
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Custompage463045_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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

		if(this.sessionId == -1)
		{
			this.sessionId = StationNames.getNameResId(this);
		}
		
		this.setToolbarTitle(R.string.Custompage463045_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new PageChromeClient());

		if(this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		
		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Builds the database path from the package name, for example
		// "/data/data/<package>/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookie acceptance are APIs available only from
		// Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        // With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Hands each download to an ACTION_VIEW intent carrying the reported MIME type. If no
        // activity accepts it, the URL is opened in a browser instead.
        this.webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, final String userAgent,
					final String contentDisposition, final String mimetype,
					final long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					AppLauncher.openInBrowser(webView.getContext(), url);
				}

			}
		});

		// getStringExtra returns null when the extra is absent, so the check below tests both null
		// and empty.
		String pagePath = "";
		
		Intent intent = this.getIntent();
		if(intent != null) {
			pagePath = intent.getStringExtra(NAVIGATION_URL);
		}
		
		if((pagePath == null) || (pagePath.equals("")))
		{
			if(savedInstanceState != null)
			{
				this.webView.restoreState(savedInstanceState);
			}
			else {				
				this.webView.loadUrl(this.getString(R.string.Custompage463045_webview_content));
			}
		}
		else {
			String path = "file:///android_asset/Custompage463045" + pagePath;
			this.webView.loadUrl(path);
		}
		
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout) , AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    
	    // Kept so showRefreshAnimation and onPageFinished can expand and collapse the refresh
	    // action.
	    this.refreshItem = menu.findItem(R.id.refresh);
	    if(this.pageLoading) {
	    	this.showRefreshAnimation();
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout) , AdPosition.CONTENT);
	}
	
	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before the superclass tears the activity down.
		if (this.webView != null)
			this.webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first, and only reaches the superclass once there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
        		if(this.webView != null)
        		{
        			this.webView.reload();
        		}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses the WebView and stops cookie syncing. onResume reverses both in the opposite
		// order.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// If this is a geolocation permissions request and we have an outstanding callback, let's try to invoke it.
		if ((requestCode == GEOLOCATION_PERMISSIONS_REQUEST_CODE) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null))
		{
	        // If request is cancelled, the result arrays are empty (see Android documentation).
			// The onGeolocationPermissionsShowPrompt() method checks both location permissions, so we require
			// that all of them were granted.
			boolean allowed = false;
	        // A cancelled request yields an empty array and leaves allowed false. A single denial
	        // also denies, so {GRANTED, DENIED} gives false.
	        if (grantResults.length > 0) {
	        	allowed = true;
	            for (int r : grantResults) {
	                if(r != PackageManager.PERMISSION_GRANTED)
	                {
	                	allowed = false;
	                }
	            }
	        }

			// Report to WebView whether or not this page is allowed to access the user's geolocation.
           	this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);

			// Clearing the pending pair sends later results with the same code to the superclass.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;			
        }
        else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stores the WebView history in the bundle, and onCreate restores it when no asset path is
		// given.
		this.webView.saveState(state);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem. That method catches up using
	 * pageLoading.
	 */
	protected final void showRefreshAnimation() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}
	
    private final class PageChromeClient
    extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota, long estimatedDatabaseSize,
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
		    quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		
		@Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if((ContextCompat.checkSelfPermission(Custompage463045.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Custompage463045.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED))
				{
					// If location permissions are granted we can call the geolocation callback directly.
					callback.invoke(origin, true, false);
				}
				else {
					// Keep the callback until the permission request has been answered.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// If neither permission needs a rationale, the request is made at once.
					// Otherwise a dialog explains first, and its positive button makes the same
					// request.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage463045.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
					        !ActivityCompat.shouldShowRequestPermissionRationale(Custompage463045.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Custompage463045.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
					}
	            	else {
						// Explain why location access is needed before asking again.
						final String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					                switch (which){
					                case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage463045.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
					                    break;

					                case DialogInterface.BUTTON_NEGATIVE:
					                	// Declining the dialog denies the origin through the
					                	// parked callback. The pending pair is left set here.
					                	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					                	break;

					                }
					              
					              }
					            };
					    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(final DialogInterface dialog) {
		                		// Dismissing the dialog without a button also denies the parked
		                		// origin.
		                		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);

					        }
					        };
					    new android.support.v7.app.AlertDialog.Builder(Custompage463045.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
				     }
				}
			}
			else {
				// The last argument false asks the WebView not to remember this denial.
				callback.invoke(origin, false, false);
			}
        }
	}
	
	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Last URL handed off, loaded or rewritten. The about:blank branch of handleUrl replays
		 * it.
		 */
		String lastUrl = "";
		
		/**
		 * Records lastUrl before trying, so a replay sees it even when no app accepts the intent.
		 * Any failure shows a toast and returns false.
		 */
		private boolean launchIntentForUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();

			try {					
				Intent intent = AppLauncher.createSmsIntent(uri, scheme);
				startActivity(intent);
				
				return true;
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), com.mivorio.dev137436.app249763.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
		        		.show();
				return false;
			}
		}

		/*
		 * Decides whether a URL is loaded in the WebView (false) or handed to another app (true).
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			// The order of checks decides which branch claims a URL. App links come first, then
			// the fixed schemes, and sms/smsto are claimed here only when external handling is
			// off.
			final String scheme = uri.getScheme();
			final String uriString = uri.toString();

			if(UriChecks.isAppLink(uri))
			{
				if(!AppLauncher.openAppLink(Custompage463045.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(com.mivorio.dev137436.app249763.R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Dial links open the dialer rather than calling directly. The failure message
				// names the missing dialer.
				this.launchActivity(Intent.ACTION_DIAL, UriBuilder.rewrite(UriChecks.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if((handleExternalUrls == false) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				this.launchIntentForUri(UriBuilder.rewrite(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				this.launchActivity(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				this.launchActivity(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				this.launchActivity(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				this.launchActivity(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(handleExternalUrls) {
				Uri urlToUse = null;
				String urlStringToUse = null;
				
				try
				{
					if(UriChecks.isLocalUrl(uri))
					{
						lastUrl = uriString;
						return false;
					}
					else {
						urlToUse = UriBuilder.toWebUri(uri);
						urlStringToUse = urlToUse.toString();

						try
						{
							AppLauncher.openInBrowser(view.getContext(), urlStringToUse);
						}
						catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), com.mivorio.dev137436.app249763.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
	    							.show();
						}

						lastUrl = urlStringToUse;
						return true;
					}
				}
				catch (Exception ex)
				{
					// Report the failure and keep the current page.
					if(UriChecks.isLocalUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev137436.app249763.R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayString(uri))), Toast.LENGTH_SHORT)
								.show();
					}
					else if(urlToUse != null)
					{
						// After an exception, lastUrl is the converted URL if conversion
						// succeeded, otherwise the original. Every catch path returns true, so the
						// WebView never loads the failed URL.
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev137436.app249763.R.string.failed_to_open_url, UriChecks.getDisplayString(urlToUse)), Toast.LENGTH_SHORT)
	    						.show();

						lastUrl = urlStringToUse;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(com.mivorio.dev137436.app249763.R.string.failed_to_open_url, UriChecks.getDisplayString(uri)), Toast.LENGTH_SHORT)
							.show();
					}

					lastUrl = uriString;
					return true;
				}
			}
			else {
				// The webkit asset folder URL always loads in the WebView.
				if ("file:///android_asset/webkit/".equals(uriString))
				{
					return false;
				}
				else if("about:blank".equalsIgnoreCase(uriString))
				{
					// A blank page replays the last URL: app schemes are handled again, anything else is reloaded.
					final Uri lastUri = Uri.parse(lastUrl);
					boolean handled = false;

					if(lastUri != null)
					{
						final String lastScheme = lastUri.getScheme();
						if("mivorio".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme)
								)
						{
							handled = true;
						}
					}

					if(handled)
					{
						// The replayed URI has a non-blank scheme, so this recursive call cannot
						// reach this branch again.
						this.handleUrl(view, lastUri);
						return true;
					}
					else {
						view.loadUrl(lastUrl);
						return true;
					}
				}
				else {
					lastUrl = uriString;
					return false;
				}
			}
		}
		
		/**
		 * Like launchIntentForUri, it sets lastUrl first. A resource id of 0 suppresses the
		 * failure toast, but false is still returned.
		 */
		private boolean launchActivity(final String action, final Uri uri, final int failureStringResourceId) {
			lastUrl = uri.toString();

			try {					
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				
				return true;
			}
			catch(Exception ex)
			{
				if(failureStringResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), failureStringResourceId, Toast.LENGTH_SHORT)
		        		.show();
				}
				return false;
			}
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Stops the refresh animation and flushes cookies, so state set by the finished page
			// is persisted.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading before starting the animation, so a menu created later can still show
			// it.
			pageLoading = true;
			showRefreshAnimation();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Used from API 24. Older versions call the String overload, and both paths end in
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {		
			return this.handleUrl(view, request.getUrl());
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if((url == null) || (url.equals("")))
			{
				// Empty URLs are consumed without loading anything.
				lastUrl = url;
				return true;
			}
			else {
				return this.handleUrl(view, Uri.parse(url));
			}
		}
	}
}
