/*
 * Stand-in for the ad banner service, which is not rebuilt here: it shows no banner.
 */
package uk.dralarix.drmylesmunroe;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader
{
	private AdBannerLoader() {
	}

	public static void loadBanner(Activity activity, LinearLayout container, AdIds.BannerPlacement placement) {
	}

	public static void reload() {
	}
}
