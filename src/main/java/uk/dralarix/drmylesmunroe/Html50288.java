/*
 * Hosts one WebView that shows either a bundled HTML page or a configured start URL, and decides
 * where each followed link goes. App links and the tel, mailto, geo, market and vnd.youtube
 * schemes are handed to other apps by intent. While openExternally holds, other links open in an
 * external browser unless UriClassifier keeps them in the WebView. PageWebViewClient tracks
 * lastUrl and currentUrl, uses the refresh menu item as a loading indicator, and on a failed page
 * load swaps in about:blank and offers a Retry dialog. PageChromeClient brokers geolocation
 * prompts through runtime permission requests, holding the WebView callback until
 * onRequestPermissionsResult answers. Lifecycle methods pause and resume the WebView and cookie
 * sync, save and restore its state, and send the back key through its history.
 */
package uk.dralarix.drmylesmunroe;

import android.Manifest;
import android.annotation.TargetApi;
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
import java.lang.reflect.Method;

public class Html50288 extends AndromoActivity
{
	int                    lastIndex         = -1;
	private int            savedIndex        = -1;
	private boolean        resumed;
	/**
	 * When true, handleUrl sends every link it does not map to an app out to a browser, except
	 * those UriClassifier.opensInWebView accepts; the sms branch and the about:blank recovery run
	 * only when this is false.
	 */
	private boolean        openExternally    = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
	 * loading state for a page that began before the menu existed.
	 */
	private boolean        pageLoading       = false;
	private boolean        geolocationEnabled= false;
	/**
	 * URL of the last page that started loading, other than about:blank. The error dialog, its
	 * Retry button and the refresh item all reload this rather than the blank page shown after an
	 * error.
	 */
	private String         lastUrl;
	private boolean        zoomEnabled 		= true;
	MenuItem 			   refreshItem;
	WebView                webView;
	/**
	 * Holds the WebView geolocation callback and its origin while a permission request or
	 * rationale dialog is pending. Both are cleared once onRequestPermissionsResult answers with
	 * request code 1.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String          pendingGeoOrigin   = null;
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static AdGate adGate = new AdGate();

	@Override
	protected final boolean isAdsEnabled() {
		return adGate.isEnabled(this,"none");
	}

	final class PageChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url,
		                                          String databaseIdentifier, 
		                                          long currentQuota, 
		                                          long estimatedSize, 
		                                          long totalUsedQuota, 
		                                          WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice what the page asked for: an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is refused at once. The third argument false
			// means the WebView does not remember the decision.
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both fine and coarse location must already be granted to allow the origin without
			// asking.
			if(ContextCompat.checkSelfPermission(Html50288.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html50288.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// The callback is kept so that whichever path ends the prompt (dialog cancel, negative
			// button, or the permission result) can answer the same origin.
			pendingGeoCallback = callback;
			pendingGeoOrigin   = origin;
			// When Android wants a rationale shown, a dialog explains the request first: OK leads
			// to the system request, while Cancel or dismissing the dialog refuses the origin.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Html50288.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html50288.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html50288.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new AlertDialog.Builder(Html50288.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, answerListener)
						.setNegativeButton(android.R.string.cancel, answerListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
				return;
			}
			// No rationale needed, so permissions are requested directly; the answer arrives in
			// onRequestPermissionsResult under request code 1.
			ActivityCompat.requestPermissions(Html50288.this, locationPermissions, 1);
		}
	}

	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The URL handleUrl last sent elsewhere or let the WebView load. The about:blank branch
		 * uses it to resend or reload what the user was on.
		 */
		String currentUrl = "";
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is swallowed. Returning true stops the WebView from loading
			// anything.
			if(url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the link was handled outside the WebView, or ignored, and false to let
		 * the WebView load it. The checks run in order: app links, then tel, then sms/smsto (only
		 * when not opening externally), then mailto, geo, market and vnd.youtube, then the
		 * external-browser branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String     scheme     = uri.getScheme();
			String     url        = uri.toString();
			// App links are tried first so their schemes never reach the generic branches. A toast
			// appears only if BrowserIntents.openAppUri reports failure.
			if (UriClassifier.isAppLink(uri)) {
				if (!BrowserIntents.openAppUri(Html50288.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				currentUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// Only the phone number is taken from the URI and rebuilt into a dial URI, so
				// extra parts of a tel link are dropped.
				launchActivityForUri(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriClassifier.getPhoneNumber(uri), IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_YOUTUBE), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri    conv   = null;
				String convS = null;
				try {
					// URIs UriClassifier marks as belonging in the WebView load in place.
					// Everything else is converted by IntentBuilder.toExternalUri and opened in a
					// browser.
					if (UriClassifier.opensInWebView(uri)) {
						currentUrl = url;
						return false;
					}

					conv   = IntentBuilder.toExternalUri(uri);
					convS  = conv.toString();

					try {
						BrowserIntents.openInBrowser(view.getContext(), convS);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = convS;
					return true;
				} catch (Exception e) {
					if (UriClassifier.opensInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.shortenUrl(UriClassifier.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
					} else if (conv != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(conv)), Toast.LENGTH_SHORT).show();
						currentUrl = convS;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					}
					currentUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A request for about:blank sends the user back to currentUrl instead of a blank page.
			// If currentUrl had one of the listed app schemes, it goes through handleUrl again so
			// the matching app is relaunched; any other URL is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri cur = Uri.parse(currentUrl);
				boolean isKnownScheme = false;
				if (cur != null) {
					String proto = cur.getScheme();
					isKnownScheme = "andromo".equals(proto)
							|| "tel".equals(proto)
							|| "mailto".equals(proto)
							|| "geo".equals(proto)
							|| "market".equals(proto)
							|| "vnd.youtube".equals(proto)
							|| "sms".equals(proto) || "smsto".equals(proto);
				}

				if (isKnownScheme) {
					handleUrl(view, cur);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			} else {
				currentUrl = url;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView webView, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView webView, String url)
		{
			// Ends the loading state started in onPageStarted and flushes cookies to storage.
			pageLoading = false;
			if(refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Once the blank page shown after an error has loaded, history is cleared so Back
			// cannot step back into the failed page.
			if(url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView webView, String url, Bitmap icon)
		{
			// about:blank is never recorded, so lastUrl stays on the real page for Retry and
			// refresh.
			if(!url.equals("about:blank")) {
				lastUrl = url;
			}
			pageLoading = true;
			showLoadingState();
		}

		@Override
		public final void onReceivedError(WebView webView, 
		                                  int errorCode,
		                                  String description, 
		                                  String failingUrl)
		{
			// Both error overloads use showErrorDialog, which ignores failures whose URL differs
			// from lastUrl, such as images or scripts inside the page.
			showErrorDialog(webView, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// webView here is the activity's field, not a parameter. It is destroyed and nulled,
			// and every other use of it checks for null first. Returning true tells the system the
			// app handled the renderer's exit.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		private boolean launchActivityForUri(String action, Uri uri, int errorResId) {
			// currentUrl is set before the launch, so the about:blank recovery can resend this URI
			// whether or not an app was found. An errorResId of 0 suppresses the toast.
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				if(errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean launchIntentForUri(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				// BrowserIntents builds the sms/smsto intent from the URI and its scheme. Any
				// failure to start it shows the generic no-app toast.
				Intent intent = BrowserIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only a failure of the page that last started loading replaces the view with
			// about:blank. The dialog appears only while the activity is resumed and not
			// finishing, so none is shown for a paused or closing screen.
			if(lastUrl != null && lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if(resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html50288.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									// Retry reads lastUrl when pressed, not when the dialog was
									// built.
									if (lastUrl != null) {
										view.loadUrl(lastUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTypeName()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html50288_activity_title);
	}

	@Override
	protected final void setupContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		// The content banner goes into contentAdLayout from webview_main, so setupContentView must
		// have run first.
		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);
	}

	/**
	 * The refresh item's expanded action view serves as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void showLoadingState() {
		if(refreshItem == null) return;
		MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html50288_activity_title);
		// The cookie sync manager has to exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Geolocation is switched on in the WebView settings only when geolocationEnabled is true.
		// The chrome client refuses prompts whenever it is false.
		webView.setWebChromeClient(new PageChromeClient());
		
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21, mixed HTTP/HTTPS content is allowed in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT>7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// Pinch zoom and wide viewport follow zoomEnabled, while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener()
		{
			public final void onDownloadStart(String url, 
			                                  String userAgent, 
			                                  String contentDisposition, 
			                                  String mimetype, 
			                                  long contentLength)
			{
				// Downloads open through a view intent with the server's MIME type. If no app
				// handles that type, the URL goes to a browser instead.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (android.content.ActivityNotFoundException e)
				{
					BrowserIntents.openInBrowser(webView.getContext(),url);
				}
			}
		});
		
		String id = "";
		Intent intent = getIntent();
		if(intent != null)
			id = intent.getStringExtra("uk.dralarix.drmylesmunroe.NAVIGATION_PAGE");
		
		if(id==null||id.equals("")) {
			// Without an extra, a recreated activity restores the WebView's saved history. A fresh
			// start loads the configured content URL.
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html50288_webview_content));
			}
		} else {
			id = "file:///android_asset/Html50288" + id;
			webView.loadUrl(id);
		}

		AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has already begun, so the pending loading state is
		// applied here.
		if(pageLoading) {
			showLoadingState();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		if(webView!=null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the WebView's history first and only leaves the activity when there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case R.id.refresh:
				if(webView!=null) {
					// lastUrl is preferred because, after an error, the WebView holds about:blank
					// and reload would only reload the blank page.
					if(lastUrl != null) {
						webView.loadUrl(lastUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only answers a geolocation prompt that is still pending. An empty result array, which
		// occurs when the request is interrupted, counts as refused. Any single denial refuses the
		// origin: {GRANTED, DENIED} gives false.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			if(grantResults.length>0) {
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin   = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// resumed gates the error dialog in showErrorDialog; onPause clears it.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView history so onCreate can restore it when no navigation extra is given.
		if(webView!=null)
			webView.saveState(outState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String name) {
		// Nothing happens after the WebView has been destroyed in onRenderProcessGone.
		if(webView == null) return;
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException ex) {
			// Method is not available on this SDK version; safely ignore
		} catch (IllegalAccessException ex) {
			// Ignored
		} catch (InvocationTargetException ex) {
			// The invoked method threw an exception; ignore
		}
	}
}
