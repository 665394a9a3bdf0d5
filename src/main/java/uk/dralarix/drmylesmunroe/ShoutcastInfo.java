package uk.dralarix.drmylesmunroe;

/**
 * A SHOUTCAST server's stats for its stream, as its 7.html page gives them. empty() is the one
 * instance that means "no stats" and is compared by reference.
 */
public class ShoutcastInfo {

  private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

  /** 1 while a source feeds the stream, 0 otherwise. */
  public final int online;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String title;

  ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String title) {
    this.online = online;
    this.currentListeners = currentListeners;
    this.uniqueListeners = uniqueListeners;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.bitrate = bitrate;
    this.title = title;
  }

  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  /**
   * The stream's current song title; never null, possibly empty.
   */
  public String getTitle() {
    return title;
  }
}
