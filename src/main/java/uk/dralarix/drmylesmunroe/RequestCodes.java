package uk.dralarix.drmylesmunroe;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger();

  private RequestCodes() {
  }

  /**
   * A PendingIntent request code not handed out before in this process.
   */
  public static int next() {
    return last.incrementAndGet();
  }
}
