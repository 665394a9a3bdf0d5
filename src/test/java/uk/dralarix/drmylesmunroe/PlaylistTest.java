/*
 * Checks Playlist's rules for stepping, repeating, shuffling, identity and out-of-range indices,
 * using small lists that list() builds in memory. Each test builds its own Playlist, so the tests
 * share no state. The Robolectric runner supplies the application whose resource arrays the last
 * test reads through Playlist.isExpandable.
 */
package uk.dralarix.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.dralarix.drmylesmunroe.Playlist.AdvanceType;
import uk.dralarix.drmylesmunroe.Playlist.RepeatMode;
import uk.dralarix.drmylesmunroe.Playlist.ShuffleMode;

/**
 * The playlist rules the screens and the managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist list(String id, int size)
	{
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++)
		{
			files[i] = "https://example.org/" + i + ".ogg";
			titles[i] = "Track " + i;
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder(id, "List").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void advanceAndPreviousHonourTheRepeatMode()
	{
		Playlist playlist = list("a", 3);
		// With no current track yet, a manual advance lands on index 0 and returns true.
		assertTrue(playlist.advance(AdvanceType.MANUAL));
		assertEquals("no current track: the first", 0, playlist.currentIndex());

		// OFF stops at either end.
		playlist.setCurrentIndex(2);
		// In OFF mode at the last index (2 of 3), advance returns false and the index stays at 2,
		// not -1 or 0.
		assertFalse(playlist.advance(AdvanceType.MANUAL));
		assertEquals(2, playlist.currentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.currentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.currentIndex());

		// ALL_TRACKS wraps round both ways.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// In ALL_TRACKS mode, previous from 0 wraps to size - 1, which is 2, and advance from 2
		// wraps back to 0.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex());
		assertTrue(playlist.advance(AdvanceType.MANUAL));
		assertEquals(0, playlist.currentIndex());

		// ONE_TRACK repeats a track that ended; the user's next still moves on.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// An AUTOMATIC advance stays on index 0, and the MANUAL one after it moves to 1.
		assertTrue(playlist.advance(AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.currentIndex());
		assertTrue(playlist.advance(AdvanceType.MANUAL));
		assertEquals(1, playlist.currentIndex());
	}

	@Test
	public void shuffleWithoutAnOrderMakesOneAndFollowsIt()
	{
		Playlist playlist = list("a", 6);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		List<Integer> played = new ArrayList<>();
		// Repeat is OFF, so the loop ends when advance returns false after the sixth track and
		// collects six indices.
		while (playlist.advance(AdvanceType.MANUAL))
			played.add(playlist.currentIndex());

		// The first advance creates the shuffled order, and play must follow it exactly. Six
		// distinct values mean no track was repeated or skipped.
		assertEquals(playlist.shuffledItems, played);
		assertEquals(6, new HashSet<>(played).size());
		assertTrue(playlist.previous());
		// Previous steps back through the shuffled order, from played[5] to played[4], not to the
		// current index minus one.
		assertEquals(played.get(4).intValue(), playlist.currentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(played.get(5));
		// In ALL_TRACKS mode, advancing from the last shuffled track wraps to the first shuffled
		// track, not to index 0.
		assertTrue(playlist.advance(AdvanceType.MANUAL));
		assertEquals(played.get(0).intValue(), playlist.currentIndex());
	}

	@Test
	public void sameAsComparesTheIdNotTheObject()
	{
		Playlist playlist = list("Audio523053/playlist", 2);
		Playlist copy = list("Audio523053/playlist", 3);
		// Lists with the same id but 2 and 3 tracks count as sameAs, yet do not match.
		assertTrue(playlist.sameAs(copy));
		assertFalse(playlist.matches(copy));
		assertFalse(playlist.sameAs(list("Radio184720/radio_playlist", 2)));
		assertFalse(playlist.sameAs(null));
		// The URL of track 1 is found at the same index in the other list, so getUri returns the
		// same URL.
		assertEquals(playlist.getItem(1).url, copy.getUri(copy.indexOfUrl(playlist.getItem(1).url)));
		assertTrue(AudioItem.areSame(playlist.getItem(1), copy.getItem(1)));
		assertFalse(AudioItem.areSame(playlist.getItem(1), AudioItem.empty()));
	}

	@Test
	public void anIndexOutOfRangeGivesNoTrack()
	{
		Playlist playlist = list("a", 2);
		// Index 1 is set first so the next line shows that an out-of-range value yields -1 rather
		// than leaving the old index in place.
		playlist.setCurrentIndex(1);
		playlist.setCurrentIndex(2);
		assertEquals(-1, playlist.currentIndex());
		assertNull(playlist.getCurrent());
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(2));
		assertNull(playlist.getUri(2));
		assertFalse(playlist.isValidIndex(2));
		assertFalse(playlist.isPlayable(-1));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void onlyAListWithAPlaylistTrackIsExpandable()
	{
		Context context = RuntimeEnvironment.getApplication();
		// isExpandable reads the type and file resource arrays. Only the Radio184720 arrays hold a
		// track whose type makes the list expandable.
		assertFalse(Playlist.isExpandable(context, R.array.Audio523053_track_types, R.array.Audio523053_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Radio184720_track_types, R.array.Radio184720_track_files));
	}
}
