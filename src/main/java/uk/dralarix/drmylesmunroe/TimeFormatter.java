package uk.dralarix.drmylesmunroe;

import java.util.Locale;

public final class TimeFormatter {

  private TimeFormatter() {
  }

  /**
   * Milliseconds as "m:ss": 0 gives "0:00" and 83500 gives "1:23". Minutes are not split into
   * hours, so an hour and five seconds is "60:05".
   */
  public static String format(int ms) {
    int seconds = ms / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
