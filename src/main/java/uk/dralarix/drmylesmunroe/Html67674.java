/*
 * Shows one page in a WebView inside an ad-capable activity. On create it loads a bundled asset
 * page named by the launching intent, or else the saved WebView state, or else a default URL from
 * resources. The nested WebViewClient routes each navigation. App links and the dial, SMS, mail,
 * map, market and video schemes go to other apps through intents, and other links load in place
 * or, when openExternally is set, go to a browser. The chrome client grants page location only
 * when geolocationEnabled is set and both runtime permissions are held. Otherwise it parks the
 * callback until onRequestPermissionsResult answers it. Lifecycle methods pause and resume the
 * WebView and cookie sync and keep the resumed flag that gates the no-connection dialog.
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
import java.lang.reflect.Method;

public class Html67674 extends AndromoActivity {
	
	/**
	 * Fine and coarse location are always requested together under request code 1.
	 * onRequestPermissionsResult accepts only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one instance is shared by every activity of this class.
	 */
	private static AdGate adGate = new AdGate();
	
	/**
	 * URL of the last page load that started, never about:blank. Refresh and the Retry button
	 * therefore go back to the real page rather than the blank page loaded after a failure.
	 */
	private String currentUrl;
	
	/**
	 * True between onResume and onPause. handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;

	// WebView values
	int activityIndex = -1;
	/**
	 * Set in onCreate and set back to null by onRenderProcessGone, so every later user checks it
	 * for null.
	 */
	WebView webView;
	private int savedIndex = -1;
	/**
	 * When true, links that UriClassifier does not keep in the WebView are sent to a browser, and
	 * sms links also take that path.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. It lets onCreateOptionsMenu show the
	 * indicator when the menu is built during a load.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Location request waiting for the runtime permission answer. It is set together with
	 * pendingLocationOrigin, and both are cleared once onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. A missing
	 * method or a failure inside the call is silently ignored, and nothing happens while webView
	 * is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return (this.getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html67674_activity_title);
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
		AdBannerLoader.loadBanner(
			this, 
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdIds.BannerPlacement.CONTENT);
	}
	
	MenuItem refreshItem;
	
	/**
	 * Expands the refresh item's action view to act as a progress indicator. It does nothing until
	 * onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html67674_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		// Make the WebView
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own databases directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Both calls need Lollipop or later, so older devices keep the WebView defaults for mixed
		// content and third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type. If no
		// activity matches, the URL opens in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) { 
		        Intent i = new Intent(Intent.ACTION_VIEW);  
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
			        startActivity(i);		        	
		        } catch (ActivityNotFoundException e) {
		        	BrowserIntents.openInBrowser(webView.getContext(), url);
		        }
		    }
		});

		String page = "";
 
	    // Get the page to show from the intent
	    Intent intent = getIntent();
	    if (intent != null) {
	    	// A missing extra gives null, which the next check treats like an empty string.
	    	page = intent.getStringExtra("uk.dralarix.drmylesmunroe.NAVIGATION_PAGE");
	    }
	    
		if ((page != null) && !page.equals("")) {
			String pageUrl = "file:///android_asset/Html67674".concat(page);
			webView.loadUrl(pageUrl);
		} else {
			// Saved state is used only when no page was requested, so an explicit page wins over a
			// restored session.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html67674_webview_content));	
			}
		}
		
		AdBannerLoader.loadBanner(
			this, 
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdIds.BannerPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the indicator is shown at once,
		// because onPageStarted ran before refreshItem existed.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// The null check covers the case where onRenderProcessGone already destroyed and cleared
		// the WebView.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	final class PageChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it grants twice the estimate. For example, an
			// estimated 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		/**
		 * Location is granted at once only if geolocationEnabled is set and both permissions are
		 * already held. Otherwise the request is parked, or denied when the feature is off.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html67674.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&&
					(ContextCompat.checkSelfPermission(Html67674.this,
									Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					
					// The user has declined before, so explain the permission first
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html67674.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html67674.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						
						// OK asks the system for the permissions and leaves the callback pending.
						// Cancel denies it at once.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEUTRAL:
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html67674.this, locationPermissions, 1);
										break;
								}
							}
						};

						// Dismissing the dialog by back or outside touch also denies, so the page
						// is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						AlertDialog dialog =
								new AlertDialog.Builder(Html67674.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create();
						dialog.show();
					} else {						
						// Call permission system dialog
						ActivityCompat.requestPermissions(Html67674.this, locationPermissions, 1);
					}
				}
			} else {
				// Denies without asking the WebView to remember the choice.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL this client routed or let load. The about:blank branch of handleUrl uses it to
		 * replay the previous navigation.
		 */
		String lastLoadedUrl = "";

		/**
		 * Returns true when the navigation was handled here and the WebView must not load it, and
		 * false to let the WebView load it. The checks run in order: app links, then specific
		 * schemes, then the openExternally branch, then the about:blank recovery.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriClassifier.isAppLink(uri)) {
				if (!BrowserIntents.openAppUri(Html67674.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening failed, so later about:blank recovery sees this URI.
				lastLoadedUrl = uri.toString();
				return true;
			}
			
			// Custom handling for some scheme types
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriClassifier.getPhoneNumber(uri), IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.dialer_not_available);
				return true;
			}
			// When links are opened externally, sms links skip this and go through the external
			// branch below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET);
				openExternalApp(smsUri, scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_YOUTUBE), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Local URIs load in the WebView, anything else is opened externally
			if (openExternally) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriClassifier.opensInWebView(uri)) {
						lastLoadedUrl = url;
						return false;
					}
					intentUri = IntentBuilder.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						BrowserIntents.openInBrowser(view.getContext(), intentUrl);						
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = intentUrl;
					return true;
				} catch (Exception e) {
					if (UriClassifier.opensInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.shortenUrl(UriClassifier.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = url;
						return true;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = intentUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}				
			}
			
			// Check for known URIs that we want to let webview handle
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A jump to about:blank replays lastLoadedUrl. If its scheme is one of the listed
			// ones, handleUrl routes it again. For example, a previous geo: URI reopens the map
			// intent. Any other URL is loaded back into the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean handled = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handled) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);					
				}
				return true;
			}

		    // Otherwise let the WebView load it
		    lastLoadedUrl = url;
		    return false;
		}
		
		/**
		 * Records the URI before trying, so about:blank recovery can replay it. Any failure to
		 * build or start the intent shows a toast and returns false.
		 */
		private boolean openExternalApp(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = BrowserIntents.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		/**
		 * Records the URI before launching. An errorMessage of 0 suppresses the toast when no
		 * activity can handle the intent.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading state, collapses the indicator and flushes cookies. After the
		 * about:blank page loaded by handleLoadError, history is cleared so back navigation does
		 * not land on the blank page.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);				
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap icon) {
			// Skipping about:blank keeps currentUrl on the page that failed, which Retry and
			// refresh reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		private void handleLoadError(final WebView view,  String url) {
			// Errors for any URL other than the current page, such as subresources, are ignored.
			if ((currentUrl != null) && currentUrl.equals(url)) {
				// Stop webview trying to load again
				view.loadUrl("about:blank");
				
				// The dialog needs a visible, running activity. While paused or finishing, the
				// page just stays blank.
				if (resumed && !Html67674.this.isFinishing()) {
					String message = "Please check your connection and try again.";
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_NEUTRAL:
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									if (currentUrl != null) {
										view.loadUrl(currentUrl);									
									}
									break;
							}
						}
					};

					AlertDialog dialog =
							new AlertDialog.Builder(Html67674.this)
							.setTitle("No Internet connection")
							.setMessage(message)
							.setPositiveButton("Retry", listener)
							.setNegativeButton("Cancel", listener)	
							.create();
					dialog.show();
				}
			}
		}					

		/**
		 * Older callback that supplies only the URL. Like the newer overload below, it funnels
		 * into handleLoadError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String url) {
			handleLoadError(view, url);			
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());			
		}

		/**
		 * Destroys the dead WebView and clears the field. The null checks in onKeyDown, refresh,
		 * onSaveInstanceState and onDestroy then skip it.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		    if (webView != null) {
		        webView.destroy();
		        webView = null;
		    }
		    // Returning true keeps the app running after the renderer is gone
		    return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    Uri uri = request.getUrl();
		    return handleUrl(view, uri);
	    }		
		
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // A null or empty URL is reported as handled, so nothing loads.
		    if (url == null || url.equals("")) {
		    	lastLoadedUrl = url;
		        return true;
		    }
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Reload current page
			if (webView != null) {
				// Loading currentUrl instead of reloading returns from the blank error page to the
				// page that failed.
				if (currentUrl != null) {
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
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Paired with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request for location permission
				if (pendingLocationCallback != null) {
					if (pendingLocationOrigin != null) {
						// An empty result array counts as denied, and so does any non-granted
						// entry. For example, [GRANTED, DENIED] gives false.
						boolean accepted = (grantResults.length > 0);
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								accepted = false;
								break;
							}
						}
						pendingLocationCallback.invoke(pendingLocationOrigin, accepted, false);
						pendingLocationCallback = null;
						pendingLocationOrigin = null;
					
						// If the callback or origin is null, execution falls through to the
						// default case, so the superclass sees the result.
						break;
					}
				}
				// No pending location request, let the superclass handle it
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves WebView history into the bundle that onCreate passes to restoreState when no
			// page extra is given.
			webView.saveState(outState);
		}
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
