package uk.dralarix.drmylesmunroe;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio523053$19 implements Runnable
{
	Audio523053$19(Audio523053 audio523053)
	{
		this.audio = audio523053;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio523053 audio;
}
