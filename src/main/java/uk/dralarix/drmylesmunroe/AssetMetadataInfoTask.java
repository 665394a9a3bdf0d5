/*
 * doInBackground opens a retriever on the descriptor's byte range, records the MIME subtype in a
 * field and builds the Metadata. onPostExecute then passes that subtype and the result to the
 * callbacks, so the field carries state from one step to the next.
 */
package uk.dralarix.drmylesmunroe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (the first descriptor, which it closes) through
 * MediaMetadataRetriever, with the callbacks of MetadataInfoTask.
 */
public class AssetMetadataInfoTask extends InfoTask<AssetFileDescriptor, Metadata> {

  private final MetadataInfoTask.Callbacks callbacks;
  /**
   * Set only after setDataSource succeeds; it stays null when that throws, and is passed on as is.
   */
  private AudioSubtype subtype;

  public AssetMetadataInfoTask(MetadataInfoTask.Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected Metadata doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      subtype = new AudioSubtype(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
      return new Metadata(retriever);
    } catch (RuntimeException e) {
      // Any runtime failure yields null metadata, and the callbacks still run.
      return null;
    } finally {
      MetadataInfoTask.release(retriever);
      try {
        file.close();
      } catch (IOException e) {
        // Already closed.
      }
    }
  }

  @Override
  protected void onPostExecute(Metadata metadata) {
    callbacks.onResponse(subtype, metadata);
  }
}
