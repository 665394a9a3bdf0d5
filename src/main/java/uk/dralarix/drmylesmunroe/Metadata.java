package uk.dralarix.drmylesmunroe;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track-info dialog has rows for; a tag the file lacks is null.
 */
public class Metadata {

  public final String artist;
  public final String album;
  public final String year;

  Metadata(MediaMetadataRetriever retriever) {
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
