package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen and AudioService joined as the app joins them: the screen binds the service and starts
 * it with intents, which the test hands to the service; the service's broadcasts reach the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
	private static final int DURATION = 10000;
	private static final String[] FILES = { "welcome.ogg", "second_track.ogg", "last_track.ogg" };

	private Application app;
	private AudioService service;
	private Audio523053 activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The player opens each asset through its own descriptor; it is known by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String file : FILES) {
			AssetFileDescriptor afd = app.getAssets().openFd("Audio523053/" + file);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			afd.close();
		}
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		activity = Robolectric.buildActivity(Audio523053.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the intents the screen started to the service, as Android would. */
	private void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent, 0, 1);
		}
		idle();
	}

	private View row(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void tap(int index) {
		row(index).performClick();
		deliver();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	/** The list marks the current track in bold. */
	private boolean bold(int index) {
		Typeface typeface = ((TextView) row(index).findViewById(R.id.title)).getTypeface();
		return (typeface != null) && (typeface.getStyle() == Typeface.BOLD);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String prefs(String key) {
		return app.getSharedPreferences("uk.dralarix.drmylesmunroe.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void tappingATrackPlaysIt() {
		tap(1);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Second Track", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
		assertTrue(bold(1));
		assertFalse(bold(0));
	}

	@Test
	public void pauseThenPlayResumesAndTheTimeBlinksWhilePaused() {
		tap(0);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertTrue(visible(R.id.play));
		idleFor(500);
		assertFalse(visible(R.id.time_current));
		idleFor(500);
		assertTrue(visible(R.id.time_current));
		idleFor(500);
		assertFalse(visible(R.id.time_current));

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Welcome", service.getNowPlayingText());
		assertTrue(visible(R.id.pause));
		assertTrue(visible(R.id.time_current));
		idleFor(1000);
		assertTrue(visible(R.id.time_current));
	}

	@Test
	public void nextAndPrevMoveToTheNeighbourTracks() {
		tap(1);
		click(R.id.next);
		assertEquals("Last Track", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Welcome", text(R.id.track_title));
		assertEquals(0, service.getPlaylist().currentIndex());
	}

	@Test
	public void anAutoPlayTrackPlaysOnceAndARotationDoesNotRestartIt() {
		ActivityController<Audio523053> launched = Robolectric.buildActivity(Audio523053.class,
				new Intent(app, Audio523053.class).putExtra("AutoPlayTrack", 1)).setup();
		deliver();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Second Track", service.getCurrentItem().title);
		idleFor(3000);
		launched.recreate();
		deliver();
		assertEquals(3, service.getPosition() / 1000);
	}

	@Test
	public void playWithNoTrackChosenStartsTheFirstAndNotAnotherListsPausedTrack() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio523053/another_list";
		Playlist other = builder.withTracks(app, R.array.Audio523053_track_files, R.array.Audio523053_track_titles,
				R.array.Audio523053_track_descriptions, R.array.Audio523053_track_types).build();
		service.setPlaylist(other);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("uk.dralarix.drmylesmunroe.extra.TRACK_INDEX", 2), 0, 1);
		idle();
		service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
		idle();
		assertEquals(AudioService.PlayerState.Paused, service.getState());

		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Welcome", service.getCurrentItem().title);
	}

	@Test
	public void theSeekBarSeeks() {
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
		idle();
		assertEquals(4, service.getPosition() / 1000);
		assertEquals("0:04", text(R.id.time_current));
		assertEquals(4000, bar.getProgress());
	}

	@Test
	public void theIndicatorsToggleShuffleAndCycleRepeat() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

		String[][] cycle = { { "ONE_TRACK", "Repeating the current track" }, { "ALL_TRACKS", "Repeating all tracks" },
				{ "OFF", "Repeat is off" } };
		for (String[] step : cycle) {
			click(R.id.indicator_repeat);
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			assertEquals(step[0], prefs("REPEAT_MODE"));
			assertEquals(step[0], service.getRepeatMode().name());
		}
	}

	@Test
	public void theSubmenusCheckTheCurrentModes() {
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		activity.invalidateOptionsMenu();
		idle();
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		tap(1);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Second Track", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopFromTheMenuStops() {
		tap(0);
		shadowOf(activity).clickMenuItem(R.id.stop);
		deliver();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertTrue(visible(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void longPressTrackInfoShowsTheTitleAndDescription() throws Exception {
		row(2).performLongClick();
		idle();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Track info", ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
		items.performItemClick(null, 0, 0);
		for (int i = 0; (i < 200) && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Last Track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The last spoken track.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aTrackThatCompletesAdvances() {
		tap(0);
		idleFor(DURATION);
		assertEquals("Second Track", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service.getState());
	}

	/** Repeat ONE_TRACK plays the track again, ALL_TRACKS wraps round to the first, OFF stops after the last. */
	@Test
	public void completionFollowsTheRepeatMode() {
		click(R.id.indicator_repeat);
		tap(2);
		idleFor(DURATION);
		assertEquals(2, service.getPlaylist().currentIndex());
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		click(R.id.indicator_repeat);
		idleFor(DURATION);
		assertEquals(0, service.getPlaylist().currentIndex());
		assertEquals("Welcome", text(R.id.track_title));

		click(R.id.indicator_repeat);
		tap(2);
		idleFor(DURATION);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertTrue(visible(R.id.play));
	}

	/**
	 * Play with no current track (index -1) starts the first track; a PLAY without an index resumes a paused
	 * track. A STATE name that is not a PlayerState makes valueOf throw, as the receiver's comment says.
	 */
	@Test
	public void aMissingIndexAndAnUnknownState() {
		click(R.id.play);
		assertEquals("Welcome", text(R.id.track_title));
		assertEquals(AudioService.PlayerState.Playing, service.getState());

		click(R.id.pause);
		service.onStartCommand(new Intent(service.getPlayAction()), 0, 2);
		idle();
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals("Welcome", service.getNowPlayingText());

		Intent unknown = new Intent("uk.dralarix.drmylesmunroe.broadcast.STATE_CHANGED")
				.putExtra("uk.dralarix.drmylesmunroe.extra.STATE", "Buffering");
		assertThrows(IllegalArgumentException.class, () -> LocalBroadcastManager.getInstance(app).sendBroadcastSync(unknown));
	}

	/** The screen's set-as-ringtone intent: the track's own bytes become the default sound; a track with no file answers ERROR. */
	@Test
	public void setRingtoneMakesTheTrackTheDefaultSound() throws Exception {
		String prefix = "uk.dralarix.drmylesmunroe.SetRingtoneService.";
		List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(prefix + "RINGTONE_SET");
		filter.addAction(prefix + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		Playlist playlist = service.getPlaylist();
		SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
		for (AudioItem item : new AudioItem[] { new AudioItem("Gone", null, "gone.ogg", AudioItem.Source.ASSET), playlist.getItem(0) })
			ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
					.putExtra(prefix + "AUDIO_ITEM", item)
					.putExtra(prefix + "AUDIO_FOLDER", playlist.folder)
					.putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		idle();
		assertEquals(Arrays.asList(prefix + "ERROR", prefix + "RINGTONE_SET"), answers);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertArrayEquals(app.getAssets().open("Audio523053/welcome.ogg").readAllBytes(),
				app.getContentResolver().openInputStream(uri).readAllBytes());
	}
}
