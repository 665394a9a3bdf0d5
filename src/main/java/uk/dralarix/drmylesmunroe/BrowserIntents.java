package uk.dralarix.drmylesmunroe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what a web screen's links ask for: another screen of the app, an outside browser, or a
 * messaging app.
 */
public final class BrowserIntents
{
	/** The bundled page a screen opens on, e.g. "/page2.html"; the screens read it in onCreate. */
	static final String EXTRA_NAVIGATION_PAGE = "uk.dralarix.drmylesmunroe.NAVIGATION_PAGE";

	private BrowserIntents() {
	}

	/**
	 * Opens andromo://<Screen>/<page>: starts that screen of activity_000_classes with the page "/<page>".
	 * False when the link names no screen of the app.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		String screen = uri.getHost();
		for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
			if (name.equalsIgnoreCase(screen)) {
				Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
				intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent that writes a message to the number of an sms: or smsto: link. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
