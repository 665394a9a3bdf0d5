/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. Each stage is
 * recorded as a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll it through the static is* helpers, and outcomes go out as local broadcasts. The loaded or
 * expanded playlist lives in a static field shared across the process, and the expand and save
 * actions act on it, so a load or setCurrentPlaylist must come first. Cancel requests are caught
 * in onStartCommand on the main thread. There they set a volatile flag and cancel the running
 * loader or builder, which the worker checks after each stage.
 */
package uk.dralarix.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523053_PlaylistManager extends IntentService
{

	public static final String ACTION_EXPAND = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_TITLES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String TAG = "Audio523053_PlaylistManager";

	/**
	 * Shared by the action and broadcast names above. The EXTRA_ names use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.";
	}

	/**
	 * loadPlaylist treats any value of zero or less as no age limit.
	 */
	public static final long ANY_AGE = 0L;
	private static final String PROPS_NAME = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Set after a successful load or expand, or through setCurrentPlaylist. Read by the expand and
	 * save actions and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Once set, it
	 * stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced for each job and volatile, so onStartCommand and onDestroy on the main thread reach
	 * the one in progress.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio523053_PlaylistManager()
	{
		super(TAG);
	}

	/**
	 * Passes ANY_AGE so an old file still loads. Without this extra, onHandleIntent defaults to a
	 * one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio523053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ANY_AGE);
		return intent;
	}

	/**
	 * Returns null on a cancelled or failed read, a stale file, a missing file or an I/O error. A
	 * cancelled or failed read sets no status, so the caller's LOADING stays recorded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		this.playlistLoader = new Playlist.PlaylistFile();

		Playlist playlist = null;
		if (this.playlistLoader != null)
		{
			try
			{
				// The time is taken before the read, so the time spent reading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				this.playlistLoader.read(this, filename);
				if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
				{
					long age = now - this.playlistLoader.timestamp;
					// Example: a limit of 86400000 and a file two hours old give an age of
					// 7200000, which is accepted. A negative age from a future timestamp is
					// rejected unless there is no limit.
					if ((maxAgeInMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeInMilliSecs)))
					{
						playlist = this.playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The value persists after the service stops,
	 * until the next setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PROPS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS)))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously on the worker thread, before the next step of the job.
	 */
	private void writeStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PROPS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
	 * broadcast, as an IOException does. Only success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null)
			{
				return;
			}
			try
			{
				this.playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the broadcasts and onDestroy, and the preference feeds readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Reads preferences, so callers need no binding to the service.
	 */
	static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before onHandleIntent sends any broadcast.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running; only a pending or running load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
			{
				this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation from the flag, the loader or the builder reports
					// CANCELLED_LOADING, even when a playlist was read.
					if (!this.cancelled
							&& (this.playlistLoader == null || (!(this.playlistLoader.isCancelled())))
							&& (this.playlistExpander == null || (!(this.playlistExpander.isCancelled()))))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason, such as STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expands whatever playlist is current. With none, the job reports ERROR_EXPANDING
				// with no filename or id.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String existingPlaylistId = playlist.id;

					// All four array resource ids must be supplied; an id missing from the intent
					// arrives as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterUpdating = (!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder keeps the playlist's id and title. Metadata is copied
							// below, and tracks come from the four parallel resource arrays.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.author = playlist.author;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.baseUrl = playlist.baseUrl;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation takes precedence over a built result.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterUpdating)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!this.cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and writes the static current playlist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// ignore
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * job is still running. stopSelf then destroys the service, so intents still queued are not
	 * handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
