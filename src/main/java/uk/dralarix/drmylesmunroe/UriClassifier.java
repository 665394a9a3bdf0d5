package uk.dralarix.drmylesmunroe;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links a web screen meets: links to the app's own screens, pages that stay in the WebView,
 * and the text a failure toast shows.
 */
public final class UriClassifier
{
	/** The scheme of links to the app's own screens: andromo://<Screen>/<page>. */
	static final String APP_SCHEME = "andromo";

	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriClassifier() {
	}

	public static boolean isAppLink(Uri uri) {
		return APP_SCHEME.equals(uri.getScheme());
	}

	public static String getDisplayName(Uri uri) {
		return uri.toString();
	}

	/** Cuts a long display text to its start, e.g. for a toast. */
	public static String shortenUrl(String text) {
		if (text.length() <= MAX_DISPLAY_LENGTH)
			return text;
		return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
	}

	/** The number of a tel: link without its separators, e.g. "+44 20-7946 0000" gives "+442079460000". */
	public static String getPhoneNumber(Uri uri) {
		return PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
	}

	/** True for the app's own pages (file:///android_asset/...) and about:blank, which load in the WebView. */
	public static boolean opensInWebView(Uri uri) {
		String url = uri.toString();
		return url.startsWith("file:///android_asset/") || "about:blank".equalsIgnoreCase(url);
	}
}
