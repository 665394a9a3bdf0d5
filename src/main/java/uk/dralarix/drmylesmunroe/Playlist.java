package uk.dralarix.drmylesmunroe;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat mode.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended, so
	 * ONE_TRACK plays it again.
	 */
	public enum AdvanceType
	{
		MANUAL, AUTOMATIC
	}

	private static final String TAG = "Playlist";
	private static final String TRACK_TYPE_PLAYLIST = "playlist";

	public String id;
	public String title;
	public String description;
	public String author;
	public String artworkUrl;
	public String baseUrl;
	public String version;
	public String imageUrl;
	/**
	 * When the tracks were read or expanded, in ms since the epoch. The playlist file keeps it as
	 * its timestamp, so the managers' maximum age counts from the expansion.
	 */
	public long lastUpdated;
	/**
	 * The asset sub-folder of the list's asset tracks: the part of the id before the '/'.
	 */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * The shuffled play order as indices into items; made on first use in SHUFFLE.
	 */
	public List<Integer> shuffledItems;
	private int currentIndex = -1;

	/**
	 * The same list (the same id), even when it is another copy. False for null.
	 */
	public boolean sameAs(Playlist other)
	{
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * The very same object.
	 */
	public boolean matches(Object other)
	{
		return this == other;
	}

	public int size()
	{
		return items.size();
	}

	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffledItems = order;
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	/**
	 * null for an index out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * -1 when there is no current track.
	 */
	public int currentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index out of range leaves no current track (-1).
	 */
	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrent()
	{
		return getItem(currentIndex);
	}

	/**
	 * The index of this very item, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	public int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); i++)
			if ((url != null) && url.equals(items.get(i).url))
				return i;
		return -1;
	}

	/**
	 * A track at a valid index with something to play.
	 */
	public boolean isPlayable(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) && (item.url != null) && (item.url.length() > 0);
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * Moves to the next track in the play order. Returns false, staying put, at the end of the
	 * list unless it repeats ALL_TRACKS.
	 */
	public boolean advance(AdvanceType type)
	{
		if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		return move(1);
	}

	/**
	 * Moves to the previous track in the play order, as advance does.
	 */
	public boolean previous()
	{
		return move(-1);
	}

	/**
	 * One step along the play order; past either end it wraps round only with ALL_TRACKS. With no
	 * current track it goes to the first of the play order.
	 */
	private boolean move(int step)
	{
		int count = items.size();
		if (count == 0)
			return false;
		List<Integer> order = null;
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if ((shuffledItems == null) || (shuffledItems.size() != count))
				shuffle();
			order = shuffledItems;
		}
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		int next = position < 0 ? 0 : position + step;
		if ((next < 0) || (next >= count))
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = (next + count) % count;
		}
		currentIndex = order != null ? order.get(next) : next;
		return true;
	}

	public static boolean isLogging()
	{
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	/**
	 * True when any track is a remote playlist, which the manager expands.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; (i < types.length) && (i < files.length); i++)
			if (TRACK_TYPE_PLAYLIST.equals(types[i]))
				return true;
		return false;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
	 * A "playlist" track (.pls or .m3u) is fetched and expanded into its entries. addTracks runs
	 * on the managers' worker thread while cancel comes from the main thread.
	 */
	public static class PlaylistBuilder
	{
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String title;
		public String description;
		public String author;
		public String artworkUrl;
		public String baseUrl;
		public String version;
		public String imageUrl;
		public long lastUpdated;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
		}

		/**
		 * Keeps the id and title of the list being expanded.
		 */
		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
		}

		/**
		 * Adds one track per entry; a "playlist" entry adds the tracks it lists. A playlist that
		 * cannot be fetched fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = PlaylistFile.LoadState.RUNNING;
			try
			{
				for (int i = 0; (i < files.length) && !cancelled; i++)
				{
					if (TRACK_TYPE_PLAYLIST.equals(trackTypes[i]))
						addPlaylistTracks(files[i], titles[i], descriptions[i]);
					else
						items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.of(trackTypes[i])));
				}
				lastUpdated = System.currentTimeMillis();
				state = PlaylistFile.LoadState.DONE;
			}
			catch (IOException e)
			{
				Log.w(TAG, "Could not expand the playlist " + id, e);
				state = PlaylistFile.LoadState.FAILED;
			}
			return this;
		}

		/**
		 * Fetches a .pls ("[playlist]", FileN/TitleN/LengthN) or .m3u (#EXTINF:length,title, then
		 * the URL) and adds its entries. A length of -1 marks a live stream.
		 */
		private void addPlaylistTracks(String playlistUrl, String title, String description) throws IOException
		{
			URL base = new URL(playlistUrl);
			List<String> lines = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection)base.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				for (String line; ((line = reader.readLine()) != null) && !cancelled; )
					if (line.trim().length() > 0)
						lines.add(line.trim());
			}
			finally
			{
				connection.disconnect();
			}

			if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0)))
			{
				Map<String, String> values = new HashMap<>();
				for (String line : lines)
					if (line.indexOf('=') > 0)
						values.put(line.substring(0, line.indexOf('=')).toLowerCase(Locale.US), line.substring(line.indexOf('=') + 1));
				for (int n = 1; values.containsKey("file" + n); n++)
					addEntry(base, values.get("file" + n), values.get("title" + n), values.get("length" + n), title, description);
			}
			else
			{
				String entryTitle = null, length = null;
				for (String line : lines)
				{
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						length = line.substring(8, comma < 0 ? line.length() : comma);
						entryTitle = comma < 0 ? null : line.substring(comma + 1);
					}
					else if (!line.startsWith("#"))
					{
						addEntry(base, line, entryTitle, length, title, description);
						entryTitle = null;
						length = null;
					}
				}
			}
		}

		private void addEntry(URL base, String file, String entryTitle, String length, String title, String description) throws IOException
		{
			boolean live = (length != null) && length.trim().startsWith("-");
			items.add(new AudioItem((entryTitle != null) && (entryTitle.length() > 0) ? entryTitle : title, description,
					new URL(base, file).toString(), live ? AudioItem.Source.LIVE : AudioItem.Source.FILE));
		}

		public boolean isPending()
		{
			return state == PlaylistFile.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistFile.LoadState.RUNNING;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * null when cancelled or when a playlist could not be fetched.
		 */
		public Playlist build()
		{
			if (cancelled || (state == PlaylistFile.LoadState.FAILED))
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			playlist.baseUrl = baseUrl;
			playlist.version = version;
			playlist.imageUrl = imageUrl;
			playlist.lastUpdated = lastUpdated;
			playlist.folder = (id != null) && (id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : null;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			return playlist;
		}
	}

	/**
	 * A playlist as JSON in the app's private files. Its timestamp is the list's lastUpdated (the
	 * expansion time), so writing the list again does not make it fresh.
	 */
	public static class PlaylistFile
	{
		public enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Set to CANCELLED from the main thread to stop a read.
		 */
		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		public void read(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; ((n = in.read(buffer)) > 0) && (state != LoadState.CANCELLED); )
					bytes.write(buffer, 0, n);
				if (state == LoadState.CANCELLED)
					return;
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist list = new Playlist();
				list.id = json.optString("id", null);
				list.title = json.optString("title", null);
				list.description = json.optString("description", null);
				list.author = json.optString("author", null);
				list.artworkUrl = json.optString("artworkUrl", null);
				list.baseUrl = json.optString("baseUrl", null);
				list.version = json.optString("version", null);
				list.imageUrl = json.optString("imageUrl", null);
				list.folder = json.optString("folder", null);
				list.lastUpdated = json.getLong("timestamp");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
							entry.optString("url", null), AudioItem.Source.valueOf(entry.getString("source")));
					item.album = entry.optString("album", null);
					item.artist = entry.optString("artist", null);
					item.year = entry.optString("year", null);
					list.items.add(item);
				}
				playlist = list;
				timestamp = list.lastUpdated;
				state = LoadState.DONE;
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
		}

		public void write(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try
			{
				timestamp = playlist.lastUpdated;
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artworkUrl", playlist.artworkUrl);
				json.put("baseUrl", playlist.baseUrl);
				json.put("version", playlist.version);
				json.put("imageUrl", playlist.imageUrl);
				json.put("folder", playlist.folder);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject entry = new JSONObject();
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("url", item.url);
					entry.put("source", item.source.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					items.put(entry);
				}
				json.put("items", items);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = LoadState.DONE;
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException("Could not write " + filename, e);
			}
		}

		public Playlist toPlaylist(Context context)
		{
			return playlist;
		}
	}
}
