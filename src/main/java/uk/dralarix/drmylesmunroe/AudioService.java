package uk.dralarix.drmylesmunroe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. This part keeps the playlist the screen hands over and takes a
 * freshly loaded or expanded copy of it from the playlist managers.
 */
public class AudioService extends Service
{
	/**
	 * Sent as a name in STATE_CHANGED and read back with valueOf, so the names must not change.
	 */
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The running service, for the managers' static hooks; null when none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * The same object the screen holds; the hooks set it from the managers' worker thread.
	 */
	private volatile Playlist playlist;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * Called by the managers on their worker thread for a fresh load.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	/**
	 * Called by the managers on their worker thread after an expansion.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		takePlaylist(playlist);
	}

	/**
	 * The running service takes the new copy of the list it plays (sameAs), and keeps its current
	 * track by URL.
	 */
	private static void takePlaylist(Playlist playlist)
	{
		AudioService service = instance;
		if ((service == null) || (playlist == null) || !playlist.sameAs(service.playlist))
			return;
		AudioItem current = service.playlist.getCurrent();
		if (current != null)
			playlist.setCurrentIndex(playlist.indexOfUrl(current.url));
		service.setPlaylist(playlist);
	}
}
