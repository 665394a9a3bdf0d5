package uk.dralarix.drmylesmunroe;

/**
 * The kind of audio a file holds, by its MIME type (for example "audio/mpeg"; null when unknown).
 */
public class AudioSubtype {

  public final String mimeType;

  AudioSubtype(String mimeType) {
    this.mimeType = mimeType;
  }
}
