package uk.dralarix.drmylesmunroe;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with one MediaPlayer: an asset track through its file descriptor
 * under the playlist's folder, any other track from its URL. The screen hands over its playlist
 * (setPlaylist) and starts the service with the actions of the get...Action() getters (PLAY with
 * TRACK_INDEX); it binds through LocalBinder. Every change goes out by local broadcast:
 * STATE_CHANGED (STATE, PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED after
 * a seek, and ERROR (ERROR_MESSAGE). It also takes a freshly loaded or expanded copy of its list
 * from the playlist managers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * Sent as a name in STATE_CHANGED and read back with valueOf, so the names must not change.
	 */
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "uk.dralarix.drmylesmunroe.audio.action.";
	private static final String EXTRA = "uk.dralarix.drmylesmunroe.extra.";
	private static final String BROADCAST = "uk.dralarix.drmylesmunroe.broadcast.";

	/**
	 * The running service, for the managers' static hooks; null when none runs.
	 */
	private static volatile AudioService instance;

	/**
	 * The player type of the screen that handed over the list (Audio 0, Radio 3), sent back as
	 * PLAYER_TYPE with every STATE_CHANGED.
	 */
	public int playerType;

	/**
	 * The same object the screen holds; the hooks set it from the managers' worker thread.
	 */
	private volatile Playlist playlist;

	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;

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
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	/**
	 * NEXT and PREV move along the play order as Playlist.advance and previous allow; at an end of
	 * the list that does not repeat, they do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL))
				startTrack(playlist.currentIndex());
		}
		else if (getPrevAction().equals(action))
		{
			if ((playlist != null) && playlist.previous())
				startTrack(playlist.currentIndex());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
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
	 * The screens pass false after handing over a list: it is not to start on its own. The service
	 * starts a list only on PLAY, so there is nothing to change.
	 */
	public void setAutoStart(boolean autoStart)
	{
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * True once the current track is prepared, so its position and duration are known.
	 */
	public boolean isReady()
	{
		return (state == PlayerState.Playing) || (state == PlayerState.Paused);
	}

	/**
	 * True when the current track comes from the network, not from the app's assets.
	 */
	public boolean isStreaming()
	{
		return (currentItem != null) && !currentItem.isAsset();
	}

	/**
	 * null when no track is loaded.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The current track's title, or the no-track text.
	 */
	public String getNowPlayingText()
	{
		return (currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0)
				? currentItem.title
				: getString(R.string.no_track);
	}

	/**
	 * In ms; -1 while no track is prepared.
	 */
	public int getPosition()
	{
		return isReady() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms; -1 while no track is prepared.
	 */
	public int getDuration()
	{
		return isReady() ? player.getDuration() : -1;
	}

	public void seekTo(int ms)
	{
		if (isReady())
			player.seekTo(ms);
	}

	/**
	 * The modes belong to the list being played.
	 */
	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A paused track resumes when PLAY names it or names none (-1); otherwise the named track
	 * starts, and with none the first of the list. An index outside the list does nothing.
	 */
	private void play(int index)
	{
		if ((state == PlayerState.Paused) && ((index == -1) || ((playlist != null) && (playlist.getItem(index) == currentItem))))
		{
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		startTrack(index == -1 ? 0 : index);
	}

	private void pause()
	{
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	/**
	 * The service stays while a screen is bound to it.
	 */
	private void stop()
	{
		if (player != null)
			player.reset();
		currentItem = null;
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/**
	 * Makes the track the list's current one and prepares it; onPrepared starts it.
	 */
	private void startTrack(int index)
	{
		Playlist list = playlist;
		AudioItem item = list != null ? list.getItem(index) : null;
		if (item == null)
			return;
		list.setCurrentIndex(index);
		currentItem = item;
		if (player == null)
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		}
		player.reset();
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try
		{
			if (item.isAsset())
			{
				String folder = list.folder;
				AssetFileDescriptor file = getAssets().openFd((folder == null) || "".equals(folder) ? item.url : folder + "/" + item.url);
				try
				{
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				}
				finally
				{
					file.close();
				}
			}
			else
			{
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Repeat ONE_TRACK plays the track again, ALL_TRACKS goes on past the end of the list, and OFF
	 * stops after its last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if ((playlist != null) && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
			startTrack(playlist.currentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
	}

	/**
	 * Stops, then names the track that could not be played: in this order the message stays, as
	 * the screens blank the title on Stopped.
	 */
	private void fail()
	{
		String title = getNowPlayingText();
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void setState(PlayerState state)
	{
		this.state = state;
		send(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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
