package uk.dralarix.drmylesmunroe;

/**
 * Receives stream info for an audio item.
 */
final class Audio523053$16 implements StreamInfoReader.Listener
{
	Audio523053$16(Audio523053 audio523053, AudioItem audioItem)
	{
		this.audio = audio523053;
		this.item = audioItem;
	}

	/**
	 * Only status codes -3 and -1 keep the HTML; other errors are dropped without any effect.
	 */
	@Override
	public final void onError(String html, int statusCode)
	{
		if ((statusCode == -3) || (statusCode == -1)) this.audio.lastBadHtml = html;
	}

	@Override
	public final void onInfo(StreamInfo info)
	{
		Audio523053.access$3100(this.audio, this.item, info);
	}

	final Audio523053 audio;

	final AudioItem item;
}
