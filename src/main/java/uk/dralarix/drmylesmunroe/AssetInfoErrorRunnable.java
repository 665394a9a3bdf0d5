/*
 * Runnable used when track details cannot be fetched. It closes the progress dialog, clears the
 * pending fetch on the audio screen, fills the track fields from the item's own title and
 * description with the rest blanked, and shows the info dialog.
 */
package uk.dralarix.drmylesmunroe;

final class AssetInfoErrorRunnable implements Runnable
{
	AssetInfoErrorRunnable(Audio523053 audio523053, AudioItem audioItem)
	{
		this.audio = audio523053;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio523053.DIALOG_GETTING_TRACK_INFO);
		this.audio.infoTask = null;
		this.audio.pendingItem = null;
		this.audio.trackTitle = this.item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio523053.DIALOG_TRACK_INFO);
	}

	final Audio523053 audio;
	final AudioItem item;
}
