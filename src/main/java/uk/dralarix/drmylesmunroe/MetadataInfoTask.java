package uk.dralarix.drmylesmunroe;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (the first URL) through MediaMetadataRetriever. It ends in
 * onResponse on the main thread; both arguments are null when the file could not be read.
 */
public class MetadataInfoTask extends InfoTask<String, Metadata> {

  public interface Callbacks {
    void onResponse(AudioSubtype subtype, Metadata metadata);
  }

  private final Callbacks callbacks;
  private AudioSubtype subtype;

  public MetadataInfoTask(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected Metadata doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      subtype = new AudioSubtype(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
      return new Metadata(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(Metadata metadata) {
    callbacks.onResponse(subtype, metadata);
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    } catch (IOException e) {
      // Nothing is left to free.
    }
  }
}
