/*
 * Shows one web page in a WebView and decides, link by link, whether the WebView loads it or
 * another app or the browser opens it. The start page comes from a navigation extra, then saved
 * state, then a string resource. WebPageClient.handleUrl routes each link by scheme and records it
 * in lastUrl, so that reaching about:blank can reload or relaunch it. ChromeClient answers
 * geolocation prompts and parks a pending prompt in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. currentUrl, set when a page starts, drives both the retry
 * dialog and the refresh item, and resumed stops dialogs from showing while the activity is
 * paused.
 */
package uk.dralarix.drmylesmunroe;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html133812 extends AndromoActivity {

    /**
     * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(String, android.webkit.GeolocationPermissions.Callback)
     */
    final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the page's estimated database size. For example, an estimate of 5 MB gives
         * a 10 MB quota, which leaves room to grow before the next quota request.
         */
        @Override
        public void onExceededDatabaseQuota(String origin, String databaseId, long currentData, long estimatedDbSize, long usedDbSize, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDbSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false. With that value every prompt goes to the final else
            // branch and is refused.
            if (geolocationEnabled) {
                // geolocation is enabled
                // only enable if both permissions are granted
                int permissionCheck = ContextCompat.checkSelfPermission(Html133812.this, Manifest.permission.ACCESS_FINE_LOCATION);
                // The coarse permission is checked only when fine location is granted.
                // permissionCheck therefore ends as GRANTED only when both permissions are held.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    permissionCheck = ContextCompat.checkSelfPermission(Html133812.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    callback.invoke(origin, true, false);
                    return;
                }

                // Show permission request dialog
                geoCallback = callback;
                geoOrigin = origin;
                // An explanatory dialog comes first only when the system says a rationale should
                // be shown for either permission. Otherwise the permissions are requested straight
                // away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html133812.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html133812.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // show dialog asking permission through request permission
                    String permissionMessage = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Requests both location permissions under request code 1.
                                // onRequestPermissionsResult accepts only that code for
                                // geolocation.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // ask permission
                                    ActivityCompat.requestPermissions(Html133812.this,
                                            permissions,
                                            1);
                                    break;

                                // Declining the explanation denies the origin without asking the
                                // system. The third argument, false, means the answer is not
                                // retained.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // refuse
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with Back or an outside tap counts as a refusal, so
                    // the page still gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // refuse
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Html133812.this).setMessage(permissionMessage)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // ask permission
                    ActivityCompat.requestPermissions(Html133812.this,
                            permissions,
                            1);
                }
            } else {
                // geolocation NOT enabled... refuse
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * The WebViewClient used by the WebView in this Activity.
     */
    final class WebPageClient extends WebViewClient {
        /**
         * Holds the most recent URL this client let load or handed to another app. A later
         * about:blank navigation reads it to restore that link.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the page currently shown, so errors on other URLs do
         * not raise the dialog. The view is blanked to replace the error page, and the dialog is
         * shown only while the activity is resumed and not finishing.
         */
        private void showRetryDialog(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // Show error dialog
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html133812.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry uses currentUrl rather than the view's URL, because the view
                            // now shows about:blank while currentUrl still holds the real page.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so returning to about:blank can relaunch the same
         * link. It returns false and shows a toast if building the intent or starting the activity
         * throws.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            // Used for sms/smsto links
            lastUrl = uri.toString();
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
         * Works like launchIntentForUri with a plain action intent. An errorMessage of 0
         * suppresses the toast on failure.
         */
        private boolean launchAction(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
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

        /**
         * Returns true when the link is consumed and the WebView must not load it, and false to
         * let the WebView load it. Checks run in order: app links, then tel, sms/smsto, mailto,
         * geo, market and vnd.youtube, then the external-or-inline choice. sms links reach the
         * later branches when openExternally is true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriClassifier.isAppLink(uri)) {
                if (!BrowserIntents.openAppUri(Html133812.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                // lastUrl is updated even when opening the app link failed.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number extracted from the URI, so nothing is
                // called until the user confirms.
                launchAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriClassifier.getPhoneNumber(uri), IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_YOUTUBE), R.string.no_app_found_to_open_url);
                return true;
            }

            // openExternally defaults to true. Every link not classified as opening in the WebView
            // then goes to the browser.
            if (openExternally) {
                // open the url outside the WebView unless it is meant to stay inline
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriClassifier.opensInWebView(uri)) {
                        lastUrl = url;
                        // Returning false lets the WebView load this URL itself.
                        return false;
                    }
                    fallbackUri = IntentBuilder.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    // Only a missing browser app is caught here. Any other exception from the
                    // conversion or launch goes to the outer catch.
                    try {
                        BrowserIntents.openInBrowser(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        // present error message if no app was found
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    // Problem with URL
                    if (UriClassifier.opensInWebView(uri)) {
                        // Even a URL that should open inline is consumed after an error, so the
                        // WebView does not load it. The toast shows a shortened display name.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.shortenUrl(UriClassifier.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        // The failure came after the external URI was built, so the toast names
                        // that URI and lastUrl records it.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This asset URL always loads in the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Reload the last url, or relaunch it if it was an app link
                    String linkUrl = lastUrl;
                    // about:blank is reached after showRetryDialog blanks the view or through
                    // history. The scheme of lastUrl picks the recovery. For example, a lastUrl
                    // starting with "tel:" gives scheme tel, so handleUrl reopens the dialer
                    // instead of loading the link in the WebView.
                    Uri linkUri = Uri.parse(linkUrl);
                    boolean launchLastIntent = false;
                    if (linkUri != null) {
                        scheme = linkUri.getScheme();
                        launchLastIntent = "andromo".equals(scheme) ||
                                "tel".equals(scheme) ||
                                "mailto".equals(scheme) ||
                                "geo".equals(scheme) ||
                                "market".equals(scheme) ||
                                "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) ||
                                "smsto".equals(scheme);
                    }
                    if (launchLastIntent) {
                        handleUrl(view, linkUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    // The blank page itself is always consumed, so it never replaces the restored
                    // page.
                    return true;
                } else {
                    // normal case: load as url
                    lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public void onLoadResource(final WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state that onPageStarted set and collapses the refresh item that
            // refreshMenuState expanded. Cookies are then synced to storage.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank placeholder finishes means Back cannot step onto it
            // or onto the failed page before it.
            if (url.equals("about:blank")) {
                // Clear history of about:blank
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page for Retry and the
            // refresh item.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            refreshMenuState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads pass the failing URL to showRetryDialog. Its currentUrl check
            // decides whether the error concerns the shown page.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and its reference cleared. Methods that later touch
            // webView check it for null. Returning true tells the system the crash was handled, so
            // the app process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    // permissions
    private static String[] permissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so every instance of this activity shares one AdGate.
     */
    private static AdGate adGate = new AdGate();
    WebView webView;
    MenuItem refreshItem;
    private String currentUrl;
    private boolean resumed;
    /**
     * Index of this class in the activity_000_classes array. It stays -1 when onCreate finds no
     * matching entry.
     */
    int activityIndex = -1;
    private int itemIndex = -1;

    private boolean openExternally = true;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    // geolocation request state
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is silently ignored, and nothing happens when webView is null.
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html133812_activity_title);
    }

    @Override
    protected final boolean isAdsEnabled() {
        // Ads are enabled as AdGate.isEnabled decides for this activity with the argument "none".
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
    }

    /**
     * Expands the refresh item's action view while a page loads. onPageFinished collapses it
     * again.
     */
    protected final void refreshMenuState() {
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

        // Get the activity index
        if (activityIndex == -1) {
            Resources res = getResources();
            String activities[] = res.getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();
            String packageName = getPackageName();

            // Each array entry is prefixed with the package name and compared with the runtime
            // class name. For example, an entry "Html133812" becomes
            // "uk.dralarix.drmylesmunroe.Html133812", which matches this class, so activityIndex
            // is set to that position.
            for (int i = 0; i < activities.length; i++) {
                String name = packageName + "." + activities[i];
                if (className.equals(name)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        setActivityTitle(R.string.Html133812_activity_title);
        // Creating the CookieSyncManager here comes before the getInstance calls in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting are used only on API 21 and above.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Allow mixed content for images
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Enable Zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are hidden, so zooming
        // is by gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Zoom
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // With zoomEnabled true, pages use their viewport width and first load zoomed out to fit
        // the screen.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app registered for the URL and MIME type. If no app accepts
        // them, the URL opens in the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // File download launched
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    BrowserIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in this order: the navigation extra, then restored state, then
        // the default content resource.
        String urlOverride = null;
        final Intent intent = getIntent();
        if (intent != null) {
            urlOverride = intent.getStringExtra("uk.dralarix.drmylesmunroe.NAVIGATION_PAGE");
        }
        if (urlOverride != null && !urlOverride.equals("")) {
            final String url = "file:///android_asset/Html133812" + urlOverride;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html133812_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a page has already started loading. In that case the
        // refresh item is expanded now, because refreshMenuState found it null earlier.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            refreshMenuState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // webView is null here if the render process died, because onRenderProcessGone already
        // destroyed it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and leaves the activity only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl restores the real page after an error. At that point the view
                // shows about:blank, so reload would only reload the blank page.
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

        // Pauses the WebView and stops cookie syncing. resumed is cleared so showRetryDialog will
        // not open a dialog while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or with no pending geolocation prompt, go to the
        // superclass.
        if (requestCode != 1 ||
                geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // An empty result array, as when the request is interrupted, counts as denied. Any
            // single denial also denies. For example, [GRANTED, DENIED] gives false.
            boolean allGranted = grantResults.length > 0;
            if (allGranted) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            // Clearing the pending prompt stops a later permission result from answering a
            // callback that has already been used.
            geoCallback = null;
            geoOrigin = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the WebView and cookie syncing, and sets resumed so retry dialogs may show
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved WebView state is what onCreate restores when no navigation extra is
            // present.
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
