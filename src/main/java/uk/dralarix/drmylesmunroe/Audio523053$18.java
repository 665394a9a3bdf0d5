package uk.dralarix.drmylesmunroe;

/**
 * Shows the track dialog with only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
final class Audio523053$18 implements Runnable
{
	Audio523053$18(Audio523053 audio523053, AudioItem audioItem)
	{
		this.audio = audio523053;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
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
		this.audio.showDialog(2);
	}

	final Audio523053 audio;
	final AudioItem item;
}
