/*
 * Hosts a WebView screen that loads bundled HTML, or a start page named in the launching intent,
 * and decides for every link whether the WebView loads it or another app opens it.
 * PageWebViewClient makes that decision in handleUrlOverride and keeps lastUrl so that a later
 * about:blank load can be redirected. It also updates the activity's currentUrl and pageLoading,
 * which the refresh menu and the connection-error dialog read. WebChromeHandler answers
 * geolocation prompts, parking the callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult settles them under request code 1.
 */
package uk.dralarix.drmylesmunroe;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html67675 extends AndromoActivity {
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Set by every branch that decides a navigation and read back when the WebView next asks
		 * to load about:blank.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before trying, so a failed launch is still remembered.
		 * Returns true once startActivity accepts the intent; on any exception it shows
		 * errorMessageId as a toast unless that id is 0, then returns false. The callers in this
		 * class ignore the result.
		 */
		private boolean startIntentOrToast (String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Works like startIntentOrToast, but builds the intent with BrowserIntents.createIntent,
		 * keeping the original scheme, and always shows the same no-app toast on failure.
		 */
		private boolean tryStartActivity (Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = BrowserIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returns true when the navigation is dealt with here and the WebView must not load it,
		 * and false to let the WebView load it. Checks run in order and the first match wins; for
		 * example mailto:a@b is built with KIND_MAILTO_GEO and opened with ACTION_VIEW.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url_string = uri.toString();
			
			// first, handle whether the link should be handled within this browser window
			// or by an intent which will typically open a different application

			if (UriClassifier.isAppLink(uri)) {
				// On failure the toast names the link, but either way the method returns true, so
				// the WebView never loads an app link itself.
				if (!BrowserIntents.openAppUri(Html67675.this, uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)),
						Toast.LENGTH_SHORT
					).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String phoneNumber = UriClassifier.getPhoneNumber(uri);
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				Uri targetUri = IntentBuilder.buildUri(phoneNumber, IntentBuilder.KIND_DIAL_SMS_MARKET);
				startIntentOrToast(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only when openExternally is false; with its default of true, sms and
				// smsto links fall through to the openExternally branch below instead.
				Uri smsUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET);
				tryStartActivity(smsUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO);
				startIntentOrToast(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO);
				startIntentOrToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET);
				startIntentOrToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri ytUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_YOUTUBE);
				startIntentOrToast(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// With openExternally set, every remaining URI leaves the app unless
				// UriClassifier.opensInWebView keeps it. targetUri stays null until the conversion
				// succeeds, and the fallback below uses that to pick its message.
				String targetUrl = null;
				Uri targetUri = null;
				try {
					if(UriClassifier.opensInWebView(uri)) {
						//we let the webviewclient load the url normally..
						lastUrl = url_string;
						// Returning false hands the URL back to the WebView to load as usual.
						return false;
					}
					targetUri = IntentBuilder.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try {
						try {
							// ActivityNotFoundException is caught right here, so the toast shows
							// and the method still returns true. Any other exception from
							// openInBrowser skips to the fallback messages.
							BrowserIntents.openInBrowser(view.getContext(), targetUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = targetUrl;
						return true;
					} catch (Exception e2) {
						// do nothing; we'll default to showing an alert message below
					}
				} catch (Exception e) {
					// do nothing; we'll default to showing an alert message below
				}

				// Reached only when a call above threw. The toast names the shortened original URL
				// when it would open in the WebView, the converted target when conversion
				// succeeded, or else the original URL; every path returns true, so the WebView
				// does not load it.
				if (UriClassifier.opensInWebView(uri)) {
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriClassifier.shortenUrl(UriClassifier.getDisplayName(uri))),
						Toast.LENGTH_SHORT
					).show();
				} else if (targetUri != null) {
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(targetUri)),
						Toast.LENGTH_SHORT
					).show();
					lastUrl = targetUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)),
						Toast.LENGTH_SHORT
					).show();
				}
				lastUrl = url_string;
				return true;
				
			} else if ("file:///android_asset/webkit/".equals(url_string)) {
				// This exact asset URL is always left to the WebView.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url_string)) {
				//if an activity was just opened, reuse the last url
				Uri lastUri = Uri.parse(lastUrl);
				boolean useLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					useLastUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (useLastUrl) {
					handleUrlOverride(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}

				// True keeps about:blank itself from being loaded by this path.
				return true;
			}
			
			// else just load the URL
			
			lastUrl = url_string;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used from API 24; both overloads end in handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// check that url parameter is not empty
			
			if ((url == null) || (url.equals(""))) {
				// A null or empty URL is swallowed: true means the WebView loads nothing, and
				// lastUrl takes the same value.
				lastUrl = url;
				return true;
			}

			// decide how to handle the URL rather than let WebView handle it
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@Override
		public void onLoadResource (WebView view, String url) {
		}
		
		@Override
		public void onPageFinished (WebView view, String url) {			
			// Reverses onPageStarted: clears the flag and collapses the refresh item's action
			// view.
			pageLoading = false;
			
			if(refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);
			
				
			// Writes cookies gathered during the page to storage after each load.
			CookieSyncManager.getInstance().sync();
			
			// clear history, so that pressing back button doesn't load extra pages
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page, so refresh and Retry reload
			// that page rather than the blank placeholder.
			if(!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			showLoadingIndicator();
		}

		private void showConnectionErrorDialog(WebView view, String failingUrl) {
			// Acts only when the failing URL is the page in currentUrl; failures of resources with
			// other URLs are ignored. The blank page replaces the error page even when the dialog
			// is skipped because the activity is paused or finishing.
			if(currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if(!isResumed || isFinishing())
					return;

				final WebView webView = view;
				AlertDialog.Builder adb = new AlertDialog.Builder(Html67675.this);
				adb.setTitle("No Internet connection");
				adb.setMessage("Please check your connection and try again.");
				adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// currentUrl still holds the failed page, because onPageStarted ignores
						// the about:blank load above.
						if(currentUrl != null)
							webView.loadUrl(currentUrl);
					}
				});
				adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.create().show();
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Converted to a string so that it can be compared with currentUrl like the older
			// overload does.
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			showConnectionErrorDialog(view, failingUrl);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Destroys the activity's WebView and nulls the field, which other methods check.
			// Returning true tells the system the loss is handled, so the app process is not
			// killed.
			if(webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}	
	
	final class WebChromeHandler extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The page gets location only when geolocationEnabled is set and both fine and coarse
			// permissions are granted; otherwise the request is denied or deferred.
			if(geolocationEnabled) {
				// Check if fine/coarse location permissions have already been granted.
				if (ContextCompat.checkSelfPermission(Html67675.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(Html67675.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Not yet granted.
					geoCallback = callback;
					geoOrigin = origin;
					// When neither permission needs a rationale, the system request is made at
					// once; otherwise a dialog explains first. The answer arrives in
					// onRequestPermissionsResult with request code 1.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html67675.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html67675.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// "Don't ask again" checked, or hasn't been asked before.
						ActivityCompat.requestPermissions(Html67675.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
								// OK asks the system. Cancel, or dismissing the dialog through the
								// cancel listener, denies through the stored callback.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html67675.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEUTRAL:
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html67675.this);
						builder.setMessage(message)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					}
					// Leaves the WebView callback pending until onRequestPermissionsResult or a
					// denial answers it.
					return;
				}
				// Permissions are granted, so just proceed.
				callback.invoke(origin, true, false);
			} else {
				callback.invoke(origin, false, false);
			}
		}
		
		@Override
		public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	}
	
	
	/**
	 * Set in onResume and cleared in onPause; gates the connection-error dialog.
	 */
	private boolean isResumed;
	WebView webView;
	MenuItem refreshMenuItem;
	int defaultIndex = -1;
	private int selectedIndex = -1;
	/**
	 * True by default, so non-web links leave the app and the sms branch is skipped.
	 */
	private boolean openExternally = true;
	private boolean pageLoading = false;
	/**
	 * Nothing here sets it to true, so WebView geolocation stays off and prompts are denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomControlsEnabled = true;
	private String currentUrl;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Fine before coarse, both requested together under code 1.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are ignored, so onPause and onResume go on even if the call fails.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method webViewMethod = WebView.class.getMethod(name);
				webViewMethod.invoke(webView);
			} catch (NoSuchMethodException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing
			} catch (InvocationTargetException e) {
				// do nothing
			}
		}
	}

	/**
	 * The refresh item's expanded action view serves as the loading indicator; it does nothing
	 * until the menu has been built.
	 */
	protected final void showLoadingIndicator() {
		if(refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html67675_activity_title);
	}
	
	@Override
	protected final boolean isAdsEnabled() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setupContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// Fills the layout's contentAdLayout slot with a content banner.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, layout, AdIds.BannerPlacement.CONTENT);

	}

	private static AdGate adGate = new AdGate();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html67675_activity_title);

		// setup webview

		@SuppressWarnings("unused")
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);

		// Both clients are attached before the first load, so every navigation, geolocation prompt
		// and quota request goes through them.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// set up a web client to intercept URL loading
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database folder is built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content and third-party cookies are set only on Lollipop or later, where these
			// settings first exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		// Hides the on-screen zoom buttons while setBuiltInZoomControls above still allows pinch
		// zoom.
		webView.getSettings().setDisplayZoomControls(false); /*Honeycomb */
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

		// hand downloads to another app, falling back to the browser
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads open through a view intent with the server's MIME type; when no app
				// takes it, the browser is tried. Other exceptions are not caught.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					BrowserIntents.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("uk.dralarix.drmylesmunroe.NAVIGATION_PAGE");
		}
		
		if ((startPage != null) && (!startPage.equals(""))) {
			startPage = "file:///android_asset" + "/Html67675" + startPage;
			webView.loadUrl(startPage);
		} else {
			if(savedInstanceState != null) {
				// Saved history is restored only when there is no start page and the activity is
				// being recreated; otherwise the default content URL is loaded.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html67675_webview_content));
			}
		}
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, layout, AdIds.BannerPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a page has started loading. pageLoading restores the loading
		// indicator that onPageStarted could not show while the item was null.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if(pageLoading)
			showLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if(webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// handle back navigation within web view

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			// Back steps through WebView history first; the activity handles back only when there
			// is no page to return to.
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			
			if (webView != null) {
				// After an error the WebView shows about:blank, so loading currentUrl retries the
				// real page, where reload would reload the blank one.
				if(currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause () {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume, so cookies are synced only while the screen is in
		// front.
		CookieSyncManager.getInstance().stopSync();
		isResumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending callback is handled here. Every result must be granted, and
		// an empty result, as from a cancelled request, counts as denied; for example fine granted
		// with coarse denied gives false. The callback and origin are then cleared so that a later
		// result cannot answer twice.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume () {
		super.onResume();
		
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history goes into the bundle that onCreate restores when no start page is
		// given.
		if(webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}
	
}
