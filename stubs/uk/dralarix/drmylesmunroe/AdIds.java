/*
 * Stand-in for the ad service's placement ids, which are not rebuilt here.
 */
package uk.dralarix.drmylesmunroe;

public final class AdIds
{
	public enum BannerPlacement { CONTENT }

	private AdIds() {
	}
}
