package uk.dralarix.drmylesmunroe;

/**
 * Fills in the track fields once the track info has been fetched.
 */
final class Audio523053$17 implements TrackInfoListener
{
	Audio523053$17(Audio523053 audio523053, AudioItem audioItem)
	{
		this.audio = audio523053;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);
		Audio523053.access$5000(this.audio);
		this.audio.trackTitle = this.item.title;
		// Null track info still opens the dialog, with blank artist, album and year; the title and
		// description come from the item.
		if (trackInfo != null)
		{
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		}
		else
		{
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio523053.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		Audio523053.access$5200(this.audio);
		this.audio.showDialog(2);
	}

	final Audio523053 audio;

	final AudioItem item;
}
