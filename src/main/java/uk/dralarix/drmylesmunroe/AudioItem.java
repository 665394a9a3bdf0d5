package uk.dralarix.drmylesmunroe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a stream or file URL, or for an asset the file name
 * relative to the playlist's folder.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where the track comes from, after its track type: "asset", "file" or "live".
	 */
	public enum Source
	{
		ASSET, FILE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * "asset" and "live" name themselves; any other type is a remote file.
		 */
		static Source of(String trackType)
		{
			if ("asset".equals(trackType))
				return ASSET;
			if ("live".equals(trackType))
				return LIVE;
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

	public String title;
	public String description;
	public String url;
	public Source source;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String title, String description, String url, Source source)
	{
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	/**
	 * A placeholder that is the same as no real item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Null-safe: false when either item is null.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return (a != null) && a.isSameAs(b);
	}

	/**
	 * The same object, or an item with the same URL (a reloaded copy of the same track).
	 */
	public boolean isSameAs(AudioItem other)
	{
		return (other == this) || ((other != null) && (url != null) && url.equals(other.url));
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/**
	 * A remote file can go into the download cache; an asset or a live stream cannot.
	 */
	public boolean isDownloadable()
	{
		return source == Source.FILE;
	}

	/**
	 * Whether the share text carries the URL: a web URL does, a bundled asset's file name does not.
	 */
	public boolean hasUrl()
	{
		return !isAsset() && (url != null) && (url.length() > 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(source.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Source.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
