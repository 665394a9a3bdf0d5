/*
 * Drives the Radio184720 screen end to end under Robolectric, against a local ShoutcastStation
 * that serves both the stream and its stats. setUp starts the station and registers the stream's
 * media info with ShadowMediaPlayer. It then creates one AudioService and hands its binder to
 * every bind, so the screen and the test share that instance, and builds the activity. deliver()
 * replays each service start the screen records: AudioService through onStartCommand on the shared
 * instance, and Radio184720_PlaylistManager through onHandleIntent on a new instance. It also logs
 * each action in started. tearDown must clear the manager's static current playlist, or the next
 * test would begin with this test's list.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio184720's jobs, with the station stand-in on the port the track data names (8000).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest
{
	/**
	 * Prefix of the playlist manager's actions. Tests compare started entries with MANAGER +
	 * "LOAD" and MANAGER + "EXPAND".
	 */
	private static final String MANAGER = "uk.dralarix.drmylesmunroe.Radio184720.PlaylistManager.action.";
	/**
	 * The URL the expanded station item must carry. It is also the key under which the media info
	 * is registered.
	 */
	private static final String STREAM = "http://localhost:8000/stream";
	/**
	 * The info dialog's texts are compared with lines joined by the platform's line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	private ShoutcastStation station;
	private Application app;
	private AudioService service;
	private ActivityController<Radio184720> controller;
	private Radio184720 activity;
	/** The actions of the services the screen started, in order. */
	private final List<String> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		startStation();
		app = RuntimeEnvironment.getApplication();
		// Robolectric's media player only plays a data source it has media info for. This entry
		// gives the stream a 600000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// From here on, any bindService to AudioService receives this instance's binder, so the
		// screen controls the same service the assertions read.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		controller = Robolectric.buildActivity(Radio184720.class).setup();
		activity = controller.get();
		// Runs the LOAD the screen starts on setup, and any EXPAND that follows it, before a test
		// begins.
		deliver();
	}

	@After
	public void tearDown() {
		stopStation();
		Radio184720_PlaylistManager.setCurrentPlaylist(null);
	}

	private void startStation() throws Exception {
		station = new ShoutcastStation(8000);
		// Port 8000 must be free, because every test starts a station on it.
		station.start();
	}

	private void stopStation() {
		// The null check lets tearDown run after a test has already stopped the station.
		if (station != null)
			station.stop();
		station = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services the screen started, as Android would, until none is left. */
	private void deliver() {
		idle();
		// Each pass takes the next recorded start, runs it, then idles the main looper so that
		// posted work and any further starts appear before the next check. The loop ends when no
		// start is left. An intent for any other component is logged but not run.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			started.add(intent.getAction());
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				service.onStartCommand(intent, 0, 1);
			else if (name.equals(Radio184720_PlaylistManager.class.getName()))
				Robolectric.buildService(Radio184720_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		}
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private AudioItem station() {
		// Position 0 is the station, since the expanded list holds a single item.
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0);
	}

	private View row() {
		// The view holder exists only once the recycler has laid out its rows. Otherwise this call
		// yields null.
		return list().findViewHolderForAdapterPosition(0).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	/** The action bar's menu, as the screen filled it. */
	private Menu menu() {
		// The screen's menu actions are reached through the support action bar's Toolbar menu.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private void choose(int id) {
		menu().performIdentifierAction(id, 0);
		deliver();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses the station, chooses Track info and waits for the info dialog. */
	private Dialog trackInfo() throws InterruptedException {
		// The long press opens a framework AlertDialog listing the row's actions. The first entry
		// must be Track info.
		row().performLongClick();
		idle();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
		items.performItemClick(null, 0, 0);
		idle();
		// The info dialog appears only after the stats request, so this waits up to 500 × 10 ms,
		// or 5 s, for a support AlertDialog. If none appears, the assertion below checks whichever
		// dialog was shown last.
		for (int i = 0; (i < 500) && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// Android prepares a managed dialog on every showDialog, Robolectric only when it creates it.
		activity.onPrepareDialog(2, info);
		return info;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void play() {
		row().performClick();
		deliver();
	}

	@Test
	public void theStationIsExpandedFromItsPlsSavedAndReloadedOnARestartWithinADay() {
		// LOAD must be the first action, EXPAND must follow at some point, and the expanded list
		// must have been written to Radio184720_playlist.json.
		assertEquals(MANAGER + "LOAD", started.get(0));
		assertTrue(started.contains(MANAGER + "EXPAND"));
		assertEquals(1, list().getAdapter().getItemCount());
		assertEquals(ShoutcastStation.TITLE, ((TextView) row().findViewById(R.id.title)).getText().toString());
		assertEquals(STREAM, station().url);
		assertTrue(new File(app.getFilesDir(), "Radio184720_playlist.json").exists());
		AudioItem expanded = station();

		// Without the station a new expansion would fail: what shows is the saved list.
		stopStation();
		controller.stop();
		deliver();
		started.clear();
		controller.restart();
		deliver();
		assertFalse(started.contains(MANAGER + "EXPAND"));
		assertTrue(started.contains(MANAGER + "LOAD"));
		assertNotSame(expanded, station());
		assertEquals(STREAM, station().url);
		assertEquals(ShoutcastStation.TITLE, station().title);
	}

	@Test
	public void aRestartAfterMoreThanADayExpandsTheStationAgain() {
		// The list was expanded 25 hours ago; onStop saves it with that time.
		Radio184720_PlaylistManager.getCurrentPlaylist().lastUpdated -= 25 * 3600 * 1000L;
		controller.stop();
		deliver();
		started.clear();
		controller.restart();
		deliver();
		assertTrue(started.contains(MANAGER + "EXPAND"));
		assertEquals(STREAM, station().url);
	}

	@Test
	public void aReloadedListTakesTheStoredShuffleChoice() {
		// The player screens share the stored choice; the audio screen's shuffle stores it so.
		app.getSharedPreferences("uk.dralarix.drmylesmunroe.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		controller.stop();
		deliver();
		controller.restart();
		deliver();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Radio184720_PlaylistManager.getCurrentPlaylist().shuffleMode);
	}

	@Test
	public void refreshExpandsTheStationAgainWithItsProgressShowing() {
		AudioItem before = station();
		started.clear();
		// The action runs before deliver, so the expanded progress view can be checked while
		// EXPAND is still pending. It must collapse once deliver has run it.
		menu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
		deliver();
		assertEquals(MANAGER + "EXPAND", started.get(0));
		assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
		assertNotSame(before, station());
		assertEquals(STREAM, station().url);
	}

	@Test
	public void tappingTheStationPlaysTheLiveStreamThenPauseAndStop() {
		// play() taps the row, and deliver passes the start on to the shared AudioService.
		play();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(STREAM, service.getCurrentItem().url);
		assertEquals(ShoutcastStation.TITLE, text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));

		click(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		// After a stop, the title is cleared and the elapsed time goes back to "0:00".
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(visible(R.id.play));
	}

	@Test
	public void theElapsedTimeBlinksOnlyWhilePaused() {
		play();
		// Each idleFor moves the looper's clock on by 500 ms, so four steps cover 2 s. While
		// playing, the time must be visible at every step.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(visible(R.id.time_current));
		}

		click(R.id.pause);
		boolean hidden = false;
		boolean shown = false;
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// While paused, the 2 s must include at least one hidden step and at least one shown
			// step.
			hidden |= !visible(R.id.time_current);
			shown |= visible(R.id.time_current);
		}
		assertTrue(hidden && shown);

		// Playing again ends the blinking with the time shown; so does stopping.
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		click(R.id.pause);
		// Pausing then stopping must leave the time visible at every step, with no blinking.
		click(R.id.stop);
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(visible(R.id.time_current));
		}
	}

	@Test
	public void trackInfoShowsTheStationStatsAndWithoutTheStationTheTitleAlone() throws Exception {
		// One listener tunes in to the stream while the stats are asked for.
		HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
		assertTrue(listener.getInputStream().read() >= 0);
		Dialog info = trackInfo();
		listener.disconnect();
		// The title text holds the station title, a blank line, then the title with " - Live"
		// taken from the stats.
		assertEquals(ShoutcastStation.TITLE + NL + NL + ShoutcastStation.TITLE + " - Live", text(info, R.id.title_text));
		assertEquals("The stream is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
		assertTrue(info.findViewById(R.id.shoutcast_text).isShown());
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(info.isShowing());

		// With the station stopped, the stats fail, so only the title shows and the stats text is
		// hidden.
		stopStation();
		info = trackInfo();
		assertEquals(ShoutcastStation.TITLE, text(info, R.id.title_text));
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
	}

	@Test
	public void aStationWhoseStatsFailedIsNotAskedAgain() throws Exception {
		stopStation();
		// This first attempt fails, and the screen remembers that URL as the last one that failed.
		trackInfo().cancel();
		idle();

		// The station is back, but its URL is the last that failed: the title alone.
		startStation();
		Dialog info = trackInfo();
		assertEquals(ShoutcastStation.TITLE, text(info, R.id.title_text));
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
	}

	@Test
	public void shareSendsTheNowPlayingTextOrTheAppNameBeforeAnythingPlays() {
		choose(R.id.share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Before anything plays, the shared text is the app name, "Dr Myles Munroe".
		assertEquals("Listening to Dr Myles Munroe", sent.getStringExtra(Intent.EXTRA_TEXT));

		play();
		choose(R.id.share);
		sent = shadowOf(app).getNextStartedActivity();
		assertEquals("text/plain", sent.getType());
		// Once a station plays, the text names its title and then its stream URL.
		assertEquals("Listening to " + ShoutcastStation.TITLE + " " + STREAM, sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
