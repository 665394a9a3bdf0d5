/*
 * Hosts one WebView screen that loads a bundled asset page, restored history or a configured start
 * page, and sends each link either into the WebView or out to another app. onCreate configures the
 * WebView and attaches the inner BrowserChromeClient and BrowserViewClient. Those clients write
 * into the activity's shared fields (currentUrl, loading, geoCallback, geoOrigin, webView), and
 * the menu, lifecycle and permission callbacks then read them. A geolocation prompt is parked in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it for request code 1. Page
 * starts and finishes drive the refresh item's loading indicator, and a load error on the current
 * page blanks the view and offers a retry.
 */
package uk.dralarix.drmylesmunroe;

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

public class Html139798 extends AndromoActivity {
    /**
     * The two location permissions that must both be granted; the geolocation prompt checks index
     * 0 and index 1 separately and requests both together.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so every instance of this screen shares it; isAdsEnabled asks it with the key
     * "none".
     */
    private static AdGate adGate = new AdGate();
    int activityIndex = -1;
    private int savedIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL that onPageStarted reported other than about:blank. Refresh and Retry reload it,
     * and showRetryDialog reacts only to errors for this exact URL.
     */
    private String currentUrl;
    /**
     * When true, sms links and any scheme not matched earlier in handleUrl take the
     * external-handling branch instead of loading in the WebView.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * indicator for a load that began before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt in
     * BrowserChromeClient; while false, every origin is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending answer for a geolocation prompt, held until the permission result arrives. It is
     * paired with geoOrigin, and both must be non-null for the result to be consumed.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True only between onResume and onPause; showRetryDialog builds no dialog while this is false
     * or the activity is finishing.
     */
    private boolean resumed;

    // Invokes a no-argument WebView method by name through reflection
    private void callWebViewMethod(final String methodName) {
        // Skipped once onRenderProcessGone has nulled the WebView. getMethod with no parameter
        // types matches only a public no-argument method, and any reflection failure leaves the
        // call as a no-op.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore silently
            } catch (IllegalAccessException e) {
                // ignore silently
            } catch (InvocationTargetException e) {
                // ignore silently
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
        return this.getString(R.string.Html139798_activity_title);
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
        // Same placement and layout as the banner request at the end of onCreate.
        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);
    }

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the loading state;
            // onPageFinished collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setActivityTitle(R.string.Html139798_activity_title);

        // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new BrowserChromeClient());
        // geolocationEnabled comes only from its field initializer, so this reads the declared
        // value.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new BrowserViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView database under the app's private data directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and third-party cookie calls are used only on Lollipop or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The zoom-related settings all follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden so only gestures zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with the reported MIME
                // type. If no such app exists, the URL goes to a browser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    BrowserIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            navigationPage = launchIntent.getStringExtra("uk.dralarix.drmylesmunroe.NAVIGATION_PAGE");
        }
        // getStringExtra gives null when the extra is absent, so a missing extra and an empty one
        // both fall through to the next option.
        if (navigationPage != null && !navigationPage.equals("")) {
            final StringBuilder sb = new StringBuilder();
            sb.append("file:///android_asset/Html139798");
            sb.append(navigationPage);
            webView.loadUrl(sb.toString());
        } else if (savedInstanceState != null) {
            // Reached only without a navigation page, so an explicit page request wins over
            // restored history.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html139798_webview_content));
        }

        AdBannerLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.BannerPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Cached so the page callbacks can toggle its action view. It stays null until the menu is
        // built, which is why every use checks for null.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed found refreshItem null in
        // showLoadingIndicator, so the indicator is replayed here.
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Releases the WebView before teardown; this is skipped if a render-process loss has
            // already destroyed and nulled it.
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first, and only with no page to return to does the key
        // reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads the last started URL rather than calling reload, so an about:blank
                    // page shown after an error is replaced by the page that failed.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Goes through reflection, so a WebView without this method or an already nulled WebView
        // cannot crash the pause.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is consumed here; any other result is passed
        // to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result array counts as a denial, as does any single result that is not
            // granted.
            boolean allGranted = grantResults.length > 0;
            if (allGranted) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // retain is false, so the WebView asks again on the next prompt. The fields are then
            // cleared so a later result cannot reuse this callback.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the back/forward list that onCreate restores when no navigation page is
            // supplied.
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

    /**
     * Answers database quota requests and runs the geolocation permission flow, using the
     * activity's geoCallback and geoOrigin fields.
     */
    final class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Answers immediately only when both permissions are already held; otherwise the
                // callback is stored and answered later.
                if (ContextCompat.checkSelfPermission(Html139798.this, Html139798.locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html139798.this, Html139798.locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    // we already have the permissions, so invoke callback immediately
                    callback.invoke(origin, true, false);
                } else {
                    // register callback so that it can be invoked from onRequestPermissionsResult()
                    geoCallback = callback;
                    // Stored before either the dialog or the request starts, so every later answer
                    // path can read these fields.
                    geoOrigin = origin;
                    // check if we should display an explanation
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html139798.this, Html139798.locationPermissions[0])
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html139798.this, Html139798.locationPermissions[1])) {
                        // The explanation is shown when the system reports a rationale for either
                        // permission. OK then requests the permissions, while Cancel or dismissing
                        // the dialog denies the origin.
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the same request code 1 that
                                        // onRequestPermissionsResult filters on.
                                        ActivityCompat.requestPermissions(Html139798.this, Html139798.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        final AlertDialog.Builder builder = new AlertDialog.Builder(Html139798.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // if we get here we can request the permissions without explanation
                        ActivityCompat.requestPermissions(Html139798.this, Html139798.locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, the origin is denied at once without asking for any system
                // permission.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each URL whether the WebView loads it or another app handles it, tracks loading
     * state, and turns errors on the current page into a retry dialog.
     */
    final class BrowserViewClient extends WebViewClient {
        /**
         * The last URL this client decided on, including external schemes. showRetryDialog,
         * onPageStarted and refresh use the activity's currentUrl, which holds only pages the
         * WebView actually started.
         */
        String lastUrl = "";

        /**
         * Errors for any URL other than currentUrl, such as subresources, are ignored. For a
         * match, the view is blanked even when no dialog can be shown.
         */
        private void showRetryDialog(WebView view, String failingUrl) {
            if (Html139798.this.currentUrl != null && Html139798.this.currentUrl.equals(failingUrl)) {
                final String noInternetLabel = "No Internet connection";
                final String pleaseCheckLabel = "Please check your connection and try again.";
                // onPageStarted skips about:blank, so currentUrl keeps the failed URL for Retry,
                // and onPageFinished clears the history for the blank page.
                view.loadUrl("about:blank");
                if (!Html139798.this.resumed || Html139798.this.isFinishing()) {
                    return;
                }
                final AlertDialog.Builder dialog = new AlertDialog.Builder(Html139798.this);
                dialog.setTitle(noInternetLabel);
                dialog.setMessage(pleaseCheckLabel);
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Html139798.this.currentUrl != null) {
                            // Reads currentUrl when the button is clicked; it still holds the
                            // failed URL because blank pages never overwrite it.
                            view.loadUrl(Html139798.this.currentUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

        /**
         * Records the URI first so a later about:blank can replay it. Any launch failure returns
         * false and shows the given message unless the id is 0.
         */
        private boolean launchActivity(final String action, final Uri uri, final int notFoundTextId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                if (notFoundTextId != 0) {
                    Toast.makeText(getApplicationContext(), notFoundTextId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchActivity, except the intent is built from the URI and scheme by
         * BrowserIntents and a failure always shows the generic message.
         */
        private boolean launchIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = BrowserIntents.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. Branches
         * are tried in order: app links, tel, sms, mailto, geo, market, YouTube, external
         * handling, then plain loading. Every external branch returns true even when no app could
         * open the link, so a failed link never loads in the WebView.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriClassifier.isAppLink(uri)) {
                if (!BrowserIntents.openAppUri(Html139798.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt into a dial URI, and ACTION_DIAL opens
                // the dialer without placing a call.
                launchActivity(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriClassifier.getPhoneNumber(uri), IntentBuilder.KIND_DIAL_SMS_MARKET),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_MAILTO_GEO), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_DIAL_SMS_MARKET), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.KIND_YOUTUBE), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // handling of unknown schemes starts here
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    // The app's own pages still load in the WebView even when external handling is on.
                    if (UriClassifier.opensInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Any other URI is converted and opened in a browser. A missing browser only
                    // shows a message, and the URI still counts as handled.
                    fallbackUri = IntentBuilder.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try {
                        BrowserIntents.openInBrowser(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = fallbackUrl;
                    return true;
                } catch (final Exception ex) {
                    final String displayText;
                    if (UriClassifier.opensInWebView(uri)) {
                        displayText = UriClassifier.shortenUrl(UriClassifier.getDisplayName(uri));
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriClassifier.getDisplayName(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    } else {
                        displayText = UriClassifier.getDisplayName(uri);
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayText), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else {
                // Loads in the WebView unchanged, without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Navigating to about:blank replays the previous decision. If lastUrl had one
                    // of the listed schemes it is dispatched again, otherwise lastUrl is reloaded.
                    // For example, a lastUrl of "tel:123" opens the dialer again.
                    Uri lastValidUri = Uri.parse(lastUrl);
                    boolean handleUri = false;
                    if (lastValidUri != null) {
                        String lastScheme = lastValidUri.getScheme();
                        handleUri = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (handleUri) {
                        handleUrl(view, lastValidUri);
                    } else {
                        // if it doesn't have a valid external handled scheme, reload URL skipping about:blank
                        view.loadUrl(lastUrl);
                    }
                    return true;  // don't touch URL
                } else {
                    // Any other URL loads in the WebView and becomes the new lastUrl.
                    lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Clears the loading flag and collapses the indicator, then syncs cookies to storage
            // after each page.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank error page finishes, the back/forward list is dropped.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps the failed URL for Refresh and Retry.
            if (!url.equals("about:blank")) {
                Html139798.this.currentUrl = url;
            }
            loading = true;
            Html139798.this.showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older-signature error callback; both overloads go through the same currentUrl check
            // in showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Request-based form; the request URL is compared with currentUrl just like the string
            // form.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail detail) {
            // Destroys the WebView and nulls the field so the activity's other paths skip it
            // through their null checks. Returning true reports the loss as handled.
            if (Html139798.this.webView != null) {
                Html139798.this.webView.destroy();
                Html139798.this.webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Request-based form; both overloads route through handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is blocked, and that value is recorded as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
