package uk.dralarix.drmylesmunroe;

import android.net.Uri;

/**
 * Makes the data URI of the intents the web screens send for their links. The kind names the group of
 * schemes a link belongs to; the URI keeps its scheme.
 */
public final class IntentBuilder
{
	/** tel, sms/smsto and market links. */
	public static final int KIND_DIAL_SMS_MARKET = 5432;
	/** mailto and geo links. */
	public static final int KIND_MAILTO_GEO = 5418;
	/** vnd.youtube links. */
	public static final int KIND_YOUTUBE = 5383;

	private IntentBuilder() {
	}

	/** The tel: URI of a phone number. */
	public static Uri buildUri(String number, int kind) {
		return Uri.fromParts("tel", number, null);
	}

	public static Uri buildUri(Uri uri, int kind) {
		return uri;
	}

	/** The URI handed to an outside browser or app, with its scheme in lower case. */
	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
