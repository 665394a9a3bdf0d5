package uk.dralarix.drmylesmunroe;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every INTERVAL_MS until stop(). The player screens use it to
 * blink the elapsed time while paused.
 */
public class Blinker {

  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (running) {
        action.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    }
  };

  public Blinker(Runnable action) {
    this.action = action;
  }

  /**
   * Does nothing when already running, so repeated Paused broadcasts keep a single loop.
   */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
