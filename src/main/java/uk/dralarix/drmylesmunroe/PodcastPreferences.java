package uk.dralarix.drmylesmunroe;

import android.content.Context;

public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  /**
   * The app has no setting for the player type, so it is always STREAM.
   */
  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
