/*
 * Drives the Audio523053 and Radio184720 playlist managers by calling onHandleIntent directly with
 * LOAD, SAVE, EXPAND and CANCEL intents. Each manager's local broadcasts are recorded, and the
 * tests check the current playlist, the stored status and what the running AudioService holds. The
 * audio() and radio() helpers clear the recorded broadcasts, handle one intent, idle the main
 * looper to deliver them, and return the last one. Radio tests use LocalStationManager, which
 * rewrites the station port in string arrays so requests reach a server the test runs. tearDown
 * clears both managers' static current playlists.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The two playlist managers' jobs, started with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast prefix of the audio manager; tests append "action." or "broadcast." and
	 * a name.
	 */
	private static final String AUDIO = "uk.dralarix.drmylesmunroe.Audio523053.PlaylistManager.";
	private static final String RADIO = "uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.";
	/**
	 * The extras are shared by both managers.
	 */
	private static final String EXTRA = "uk.dralarix.drmylesmunroe.PlaylistManager.extra.";
	private static final String AUDIO_ID = "Audio523053/playlist_355860_214224_523053";
	private static final String RADIO_ID = "Radio184720/radio_playlist_355860_214224_184720";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The radio manager with the data's station port (8000) pointed at the test's own server.
	 */
	public static class LocalStationManager extends Radio184720_PlaylistManager
	{
		/**
		 * Static, so it is set before the manager's string arrays are read; each getStringArray
		 * call reads it again.
		 */
		static int port;

		@Override
		public Resources getResources()
		{
			final Resources resources = super.getResources();
			// Wraps the same assets, metrics and configuration, and changes only the string
			// arrays.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					// Cloned so the rewrite does not change the array the real resources returned.
					String[] values = resources.getStringArray(id).clone();
					for (int i = 0; i < values.length; i++)
						values[i] = values[i].replace("localhost:8000", "localhost:" + port);
					return values;
				}
			};
		}
	}

	private final List<Intent> broadcasts = new ArrayList<>();
	private Application context;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Ten actions in all: five broadcast names for each manager's prefix.
		for (String prefix : new String[] { AUDIO, RADIO })
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
				filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// The current playlists are static, so they are cleared here so the next test does not
		// start with this one's list.
		Audio523053_PlaylistManager.setCurrentPlaylist(null);
		Radio184720_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String prefix, String action, Class<?> manager, String filename)
	{
		// An explicit intent: action plus the manager class, with no data.
		Intent intent = new Intent(prefix + "action." + action, null, context, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private Intent audio(Intent intent)
	{
		broadcasts.clear();
		// Builds a fresh service and handles the intent synchronously on the test thread.
		Robolectric.buildService(Audio523053_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last broadcast, because one intent can send several; if none came, get
		// throws.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent radio(LocalStationManager manager, Intent intent)
	{
		broadcasts.clear();
		// Uses the caller's manager instance, so its port rewrite applies.
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent load(String filename, long maxAge)
	{
		Intent load = intent(AUDIO, "LOAD", Audio523053_PlaylistManager.class, filename);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return audio(load);
	}

	/** The Audio523053 list as the screen builds it from its arrays, saved by the manager. */
	private Playlist saveAudioList(long lastUpdated)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = AUDIO_ID;
		// Four parallel arrays give each track's file, title, description and type.
		Playlist list = builder.withTracks(context, R.array.Audio523053_track_files, R.array.Audio523053_track_titles,
				R.array.Audio523053_track_descriptions, R.array.Audio523053_track_types).build();
		// Set after building, so a test can make the saved file look older.
		list.lastUpdated = lastUpdated;
		// SAVE writes the current playlist, so it has to be set first.
		Audio523053_PlaylistManager.setCurrentPlaylist(list);
		Intent saved = audio(intent(AUDIO, "SAVE", Audio523053_PlaylistManager.class, "Audio523053_playlist.json"));
		assertEquals(AUDIO + "broadcast.PLAYLIST_SAVED", saved.getAction());
		return list;
	}

	@Test
	public void loadOfSavedFreshListBroadcastsLoadedAndHandsItToThePlayingService() throws Exception
	{
		Playlist list = saveAudioList(System.currentTimeMillis());
		// A running player holds the saved list at track 1 before the load.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		list.setCurrentIndex(1);
		player.get().setPlaylist(list);

		// A maximum age of one day accepts the file saved just now.
		Intent loaded = load("Audio523053_playlist.json", DAY);

		assertEquals(AUDIO + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(AUDIO_ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = Audio523053_PlaylistManager.getCurrentPlaylist();
		// The load builds a new object that sameAs still matches.
		assertNotSame(list, current);
		assertTrue(current.sameAs(list));
		assertEquals(3, current.size());
		assertEquals(list.lastUpdated, current.lastUpdated);
		assertTrue(current.getItem(0).isAsset());
		// The asset is where the screen opens it: folder + "/" + url, stored uncompressed.
		assertTrue(context.getAssets().openFd(current.folder + "/" + current.getUri(0)).getLength() > 0);
		// The running player took the fresh copy and kept its track.
		assertSame(current, player.get().getPlaylist());
		// The loaded copy kept track 1 from the list the player held.
		assertEquals(1, current.currentIndex());
		assertEquals(PlaylistStatus.FRESH, Audio523053_PlaylistManager.readStatus(context));
		player.destroy();
	}

	@Test
	public void staleOrMissingFileIsNotLoaded()
	{
		// Saved two days ago, so a one-day maximum age rejects it as STALE.
		saveAudioList(System.currentTimeMillis() - 2 * DAY);

		Intent stale = load("Audio523053_playlist.json", DAY);
		assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// A file that was never saved gives NOT_FOUND.
		Intent missing = load("no_such_playlist.json", DAY);
		assertEquals(AUDIO + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// createLoadIntent's max age of 0 takes a file of any age.
		assertEquals(AUDIO + "broadcast.PLAYLIST_LOADED",
				audio(Audio523053_PlaylistManager.createLoadIntent(context, "Audio523053_playlist.json")).getAction());
	}

	@Test
	public void expandOfAudioListHandsTheExpandedListToThePlayingService()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = AUDIO_ID;
		// A shell that has the id but no tracks.
		Playlist unexpanded = builder.build();
		Audio523053_PlaylistManager.setCurrentPlaylist(unexpanded);
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(unexpanded);
		// EXPAND without SAVE_AFTER_EXPANDING, so EXPANDED is the last broadcast.
		Intent expand = intent(AUDIO, "EXPAND", Audio523053_PlaylistManager.class, "");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio523053_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio523053_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523053_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523053_track_types);

		assertEquals(AUDIO + "broadcast.PLAYLIST_EXPANDED", audio(expand).getAction());
		Playlist expanded = Audio523053_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		// The player now holds the expanded object itself.
		assertSame(expanded, player.get().getPlaylist());
		player.destroy();
	}

	/** Radio184720's expandPlaylist: an empty shell, then EXPAND with its arrays and SAVE_AFTER_EXPANDING. */
	private Intent expandRadio(LocalStationManager manager)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = RADIO_ID;
		Radio184720_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = intent(RADIO, "EXPAND", Radio184720_PlaylistManager.class, "Radio184720_playlist.json");
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio184720_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio184720_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio184720_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio184720_track_types);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		radio(manager, expand);
		// The first broadcast, because a successful expansion follows EXPANDED with SAVED.
		return broadcasts.get(0);
	}

	@Test
	public void expandOfRadioListFetchesTheStationsStreamAndSavesIt() throws Exception
	{
		ShoutcastStation station = new ShoutcastStation(0);
		station.start();
		try
		{
			// The manager's rewritten addresses now point at this station.
			LocalStationManager.port = station.getPort();
			LocalStationManager manager = Robolectric.buildService(LocalStationManager.class).create().get();
			ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
			Playlist.PlaylistBuilder playing = new Playlist.PlaylistBuilder(context);
			playing.id = RADIO_ID;
			// The player holds a separate, empty list that has the radio id.
			player.get().setPlaylist(playing.build());

			assertEquals(RADIO + "broadcast.PLAYLIST_EXPANDED", expandRadio(manager).getAction());
			// SAVE_AFTER_EXPANDING gives a second broadcast.
			assertEquals(RADIO + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
			Playlist expanded = Radio184720_PlaylistManager.getCurrentPlaylist();
			assertEquals(RADIO_ID, expanded.id);
			assertEquals(1, expanded.size());
			// One track whose stream address is on the local station's port.
			assertEquals("http://localhost:" + station.getPort() + "/stream", expanded.getUri(0));
			assertEquals(ShoutcastStation.TITLE, expanded.getItem(0).title);
			assertTrue(expanded.getItem(0).source.isLive());
			// The player of the station's list took the expanded list.
			assertSame(expanded, player.get().getPlaylist());
			// Destroyed before the LOAD, which only reads the saved file back.
			player.destroy();

			Intent load = intent(RADIO, "LOAD", Radio184720_PlaylistManager.class, "Radio184720_playlist.json");
			// The file was just saved, so a one-day maximum age loads it.
			load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
			assertEquals(RADIO + "broadcast.PLAYLIST_LOADED", radio(manager, load).getAction());
			assertEquals(expanded.getUri(0), Radio184720_PlaylistManager.getCurrentPlaylist().getUri(0));
		}
		finally
		{
			// The station is stopped even if an assertion fails.
			station.stop();
		}
	}

	@Test
	public void cancelDuringExpansionGivesCancelledExpanding() throws Exception
	{
		final LocalStationManager manager = Robolectric.buildService(LocalStationManager.class).create().get();
		final Intent cancel = new Intent(RADIO + "action.CANCEL", null, context, Radio184720_PlaylistManager.class);
		// A station whose playlist request is met by the screen's CANCEL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/listen.pls", exchange -> {
			// The handler sends CANCEL with start id 2 before it answers, so the cancel arrives
			// while the manager is waiting for the playlist response.
			manager.onStartCommand(cancel, 0, 2);
			// A valid one-entry PLS body, so the outcome depends only on the cancel.
			byte[] body = "[playlist]\nFile1=http://localhost/stream\nLength1=-1\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			// The manager's rewritten addresses point at this server instead of a station.
			LocalStationManager.port = server.getAddress().getPort();
			Intent error = expandRadio(manager);

			assertEquals(RADIO + "broadcast.ERROR", error.getAction());
			assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			// Only the error was sent: no EXPANDED and no SAVED.
			assertEquals(1, broadcasts.size());
			// The current playlist is still the empty shell.
			assertEquals(0, Radio184720_PlaylistManager.getCurrentPlaylist().size());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void statusHelpersFollowTheStoredStatus()
	{
		String[] statuses = { "LOADING", "EXPANDING", "SAVING", "SAVED" };
		// Each row gives isLoadingOrExpanding, isSavingOrExpanding and isExpanding; for example,
		// EXPANDING is true for all three and SAVED for none.
		boolean[][] expected = { { true, false, false }, { true, true, true }, { false, true, false }, { false, false, false } };
		for (int i = 0; i < statuses.length; i++)
		{
			// The preferences file is AUDIO without its trailing dot, key STATUS; commit writes it
			// synchronously before the reads.
			context.getSharedPreferences(AUDIO.substring(0, AUDIO.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", statuses[i]).commit();
			// readStatus turns the stored name back into its PlaylistStatus.
			assertEquals(PlaylistStatus.valueOf(statuses[i]), Audio523053_PlaylistManager.readStatus(context));
			assertEquals(statuses[i], expected[i][0], Audio523053_PlaylistManager.isLoadingOrExpanding(context));
			assertEquals(statuses[i], expected[i][1], Audio523053_PlaylistManager.isSavingOrExpanding(context));
			assertEquals(statuses[i], expected[i][2], Audio523053_PlaylistManager.isExpanding(context));
		}
	}
}
