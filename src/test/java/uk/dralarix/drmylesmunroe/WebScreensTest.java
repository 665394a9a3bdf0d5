/*
 * Tests the five bundled web screens, Html50288, Html67674, Html67675, Html133812 and Html139798,
 * by calling their WebView clients and listeners directly rather than rendering pages. start()
 * builds a screen, idles the looper and stores the screen in activity. webView(), client(),
 * follow() and backKey() all act on that field, so each acts on the last screen started. follow()
 * hands shouldOverrideUrlLoading a fake request and reports whether the client consumed it.
 * Started activities and toasts are read back from Robolectric's shadows. checkActivities(true)
 * makes startActivity fail for intents that no installed app resolves, which is how the tests
 * reach each "no app" toast.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest
{
	/**
	 * Prefix of every bundled page URL. Each screen's pages sit in an asset folder named after its
	 * class.
	 */
	private static final String ASSETS = "file:///android_asset/";

	private Activity activity;

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setClass retargets the given intent, so an intent taken from nextStarted() can be
		// replayed as the new screen's launch intent.
		T screen = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity = screen;
		return screen;
	}

	private WebView webView() {
		return activity.findViewById(R.id.webView1);
	}

	private WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	/** The request the WebView hands its client for a main-frame navigation. */
	private static WebResourceRequest request(String url) {
		// The proxy returns the parsed URL for getUrl, true for every boolean method, so
		// isForMainFrame is true for each request, and null for anything else.
		return (WebResourceRequest) Proxy.newProxyInstance(WebScreensTest.class.getClassLoader(),
				new Class<?>[] { WebResourceRequest.class },
				(proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
						: method.getReturnType() == boolean.class ? (Object) true : null);
	}

	private boolean follow(String url) {
		// Idling after the call lets posted starts and toasts land before the caller reads them.
		boolean consumed = client().shouldOverrideUrlLoading(webView(), request(url));
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String asset(String path) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			// The \A delimiter turns the whole stream into a single token, so next() returns the
			// full file.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void startPageLoadsTheBundledIndex() throws Exception {
		start(Html50288.class, new Intent());
		assertEquals("Web Page 1", activity.getTitle().toString());
		// The screen loads index.html from its own asset folder and titles itself from it.
		assertEquals(ASSETS + "Html50288/index.html", shadowOf(webView()).getLastLoadedUrl());
		String page = asset("Html50288/index.html");
		assertTrue(page.contains("Web Page 1") && page.contains("href=\"page2.html\"") && page.contains("andromo://"));
	}

	@Test
	public void navigationPageExtraLoadsThatBundledPage() throws Exception {
		// The navigation page "/page2.html" is appended to the screen's asset folder.
		start(Html67674.class, new Intent().putExtra(BrowserIntents.EXTRA_NAVIGATION_PAGE, "/page2.html"));
		assertEquals(ASSETS + "Html67674/page2.html", shadowOf(webView()).getLastLoadedUrl());
		assertTrue(asset("Html67674/page2.html").contains("Web Page 2"));
	}

	@Test
	public void appLinkStartsTheNamedScreenOnItsPage() {
		start(Html67675.class, new Intent());
		assertTrue(follow("andromo://Html139798/page2.html"));
		Intent started = nextStarted();
		assertEquals(Html139798.class.getName(), started.getComponent().getClassName());
		assertEquals("/page2.html", started.getStringExtra(BrowserIntents.EXTRA_NAVIGATION_PAGE));
		start(Html139798.class, started);
		assertEquals(ASSETS + "Html139798/page2.html", shadowOf(webView()).getLastLoadedUrl());

		// A screen the app does not have: nothing starts, and a toast says so.
		start(Html67675.class, new Intent());
		assertTrue(follow("andromo://Nowhere/page2.html"));
		assertNull(nextStarted());
		assertEquals("Failed to open andromo://Nowhere/page2.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void schemeLinksStartTheirAppOrToastWhenNoneIsInstalled() {
		start(Html139798.class, new Intent());
		// Each row holds the link, the expected action, the expected data after decoding, and the
		// toast expected when no app can take it. The tel: row shows that spaces and dashes are
		// dropped: "+44 1234-567890" dials "+441234567890".
		String[][] links = {
				{ "tel:+44 1234-567890", Intent.ACTION_DIAL, "tel:+441234567890", "No phone app is available to dial this number." },
				{ "sms:+441234567890", Intent.ACTION_SENDTO, "sms:+441234567890", "No app found to open this link." },
				{ "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "No email app is set up on this device." },
				{ "geo:51.5,-0.12", Intent.ACTION_VIEW, "geo:51.5,-0.12", "No app found to open this map location." },
				{ "market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", "No app found to open this store link." },
				{ "vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123", "No app found to open this link." } };
		for (String[] link : links) {
			assertTrue(link[0], follow(link[0]));
			Intent started = nextStarted();
			assertEquals(link[0], link[1], started.getAction());
			// Uri.decode undoes any percent-encoding, so the data compares as plain text.
			assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
		}
		// From here on, no link resolves. Each link must still be consumed, nothing may start, and
		// the row's own toast must show.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links) {
			assertTrue(follow(link[0]));
			assertNull(nextStarted());
			assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void externalModeSendsWebLinksToTheBrowserAndKeepsBundledPages() {
		start(Html133812.class, new Intent());
		// Html133812 sends web links out as ACTION_VIEW. It returns false for its own asset page,
		// which leaves that page to the WebView.
		assertTrue(follow("https://example.com/"));
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/", started.getDataString());
		assertFalse(follow(ASSETS + "Html133812/page2.html"));
		assertNull(nextStarted());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(follow("https://example.com/"));
		assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());

		// Without external mode the WebView loads a web link itself.
		start(Html67674.class, new Intent());
		// Returning false hands the web link back to the WebView, and no activity starts.
		assertFalse(follow("https://example.com/"));
		assertNull(nextStarted());
	}

	@Test
	public void refreshReloadsTheLastRealPageAndShowsProgressWhileLoading() {
		Html67675 screen = start(Html67675.class, new Intent());
		ShadowWebView web = shadowOf(webView());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The first refresh, with no real page yet recorded, calls reload once.
		assertEquals(1, web.getReloadInvocations());

		String page2 = ASSETS + "Html67675/page2.html";
		// Starting a real page expands the refresh progress. Starting and finishing about:blank
		// collapses it without replacing page2 as the page that refresh loads.
		client().onPageStarted(webView(), page2, null);
		assertTrue(screen.refreshMenuItem.isActionViewExpanded());
		client().onPageStarted(webView(), "about:blank", null);
		client().onPageFinished(webView(), "about:blank");
		assertFalse(screen.refreshMenuItem.isActionViewExpanded());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(page2, web.getLastLoadedUrl());
	}

	@Test
	public void backStepsThroughHistoryBeforeLeaving() {
		start(Html139798.class, new Intent());
		ShadowWebView web = shadowOf(webView());
		// The shadow records history only through pushEntryToHistory, so each page is pushed by
		// hand. With two entries, Back returns to index, and the next Back finishes the screen.
		web.pushEntryToHistory(ASSETS + "Html139798/index.html");
		assertFalse(follow(ASSETS + "Html139798/page2.html"));
		web.pushEntryToHistory(ASSETS + "Html139798/page2.html");
		assertTrue(backKey());
		assertEquals(ASSETS + "Html139798/index.html", webView().getUrl());
		assertFalse(activity.isFinishing());
		backKey();
		assertTrue(activity.isFinishing());

		// When the renderer is gone the screen drops its WebView, and Back leaves the screen.
		for (Class<? extends Activity> screen : List.of(Html50288.class, Html67674.class, Html67675.class, Html133812.class,
				Html139798.class)) {
			start(screen, new Intent());
			// Each screen must report the lost renderer as handled, and the next Back must finish
			// it.
			assertTrue(client().onRenderProcessGone(webView(), null));
			backKey();
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}

	@Test
	public void savedStateHoldsTheScreensViewsBesideTheWebView() {
		for (Class<? extends Activity> screen : List.of(Html50288.class, Html67674.class, Html67675.class, Html133812.class,
				Html139798.class)) {
			Bundle saved = new Bundle();
			Robolectric.buildActivity(screen).setup().saveInstanceState(saved);
			// "android:viewHierarchyState" is the key the framework saves view states under. Its
			// presence shows that the views' states were saved.
			assertTrue(screen.getSimpleName(), saved.containsKey("android:viewHierarchyState"));
		}
	}

	private boolean backKey() {
		// Both the down and up events are sent, as a real key press would. The value returned is
		// whether the down event was consumed.
		boolean consumed = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		return consumed;
	}

	@Test
	public void failingMainPageShowsRetryDialogThatReloadsIt() {
		start(Html50288.class, new Intent());
		String index = ASSETS + "Html50288/index.html";
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		client().onPageStarted(webView(), index, null);
		// A failed image or script leaves the page alone.
		client().onReceivedError(webView(), request(ASSETS + "Html50288/missing.png"), error);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(index, shadowOf(webView()).getLastLoadedUrl());

		client().onReceivedError(webView(), request(index), error);
		// A failure on the started page swaps in about:blank. The history is cleared once
		// about:blank finishes, and the retry button loads index.html again.
		assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
		client().onPageFinished(webView(), "about:blank");
		assertTrue(shadowOf(webView()).wasClearHistoryCalled());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Internet connection",
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(index, shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void geolocationPromptIsDeniedWhileGeolocationIsOff() {
		start(Html67674.class, new Intent());
		// The permissions are granted, yet the prompt must be answered with (origin, false,
		// false), denying it and not retaining the choice.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		List<Object> answer = new ArrayList<>();
		shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				(origin, allow, retain) -> { answer.add(origin); answer.add(allow); answer.add(retain); });
		assertEquals(List.of("https://example.com", false, false), answer);
	}

	@Test
	public void downloadStartsAViewerForItsType() {
		start(Html133812.class, new Intent());
		// The arguments are the URL, user agent, content disposition, MIME type and a 1000-byte
		// length. The URL and type must reach a VIEW intent unchanged.
		shadowOf(webView()).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent",
				"attachment", "application/pdf", 1000);
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/a.pdf", started.getDataString());
		assertEquals("application/pdf", started.getType());
	}

	@Test
	public void menuListsTheOtherScreensAndStartsThem() {
		start(Html50288.class, new Intent());
		Menu menu = shadowOf(activity).getOptionsMenu();
		List<String> titles = new ArrayList<>();
		MenuItem webPage3 = null;
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
			if ("Web Page 3".contentEquals(menu.getItem(i).getTitle()))
				webPage3 = menu.getItem(i);
		}
		// Refresh comes first, then the other screens in order. "Web Page 1", the current screen,
		// is left out. Choosing "Web Page 3" starts Html67675.
		assertEquals(List.of("Refresh", "Audio", "Radio", "Web Page 2", "Web Page 3", "Web Page 4", "Web Page 5"), titles);
		assertTrue(activity.onOptionsItemSelected(webPage3));
		assertEquals(Html67675.class.getName(), nextStarted().getComponent().getClassName());
	}
}
