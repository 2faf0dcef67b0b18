/*
 * Runs a callback repeatedly on the handler's thread at a fixed period on the uptime clock. start
 * records the current time and calls schedule. Each posted tick calls schedule(0), which advances
 * nextTime by whole periods past now (skipping missed slots), posts the next tick and runs the
 * callback. For example, with period 1000 started at 5000 and initDelay 0, the callback runs at
 * once and the next tick is due at 6000; a tick delayed to 7200 is followed by one at 8000.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.util.Preconditions;

public final class PeriodicHandler extends Handler {

  private final class TickRunnable implements Runnable {
    @Override
    public final void run() {
      schedule(0);
    }
  }

  private Runnable callback;
  private Runnable tickRunnable;
  private long period;
  private long nextTime;
  public boolean running;

  @SuppressLint("RestrictedApi")
  public PeriodicHandler(Runnable callback) {
    super();
    Preconditions.checkNotNull(callback);
    this.callback = callback;
    this.tickRunnable = new TickRunnable();
    period = 0;
    nextTime = 0;
    running = false;
  }

  private void schedule(long initDelay) {
    if (!running) {
      return;
    }
    long currentTime = SystemClock.uptimeMillis();
    long scheduleTime = nextTime;
    // Advance by the initial delay (or by the period) until the time lies in the future
    if (initDelay > 0) {
      do {
        scheduleTime += initDelay;
      } while (currentTime >= scheduleTime);
    } else {
      do {
        scheduleTime += period;
      } while (currentTime >= scheduleTime);
    }
    postAtTime(tickRunnable, scheduleTime);
    nextTime = scheduleTime;
    // Posting before the callback lets a stop() inside the callback remove that tick. With a
    // positive initDelay, the first callback waits for the first tick.
    if (initDelay <= 0) {
      callback.run();
    }
  }

  public final void stop() {
    removeCallbacks(tickRunnable);
    running = false;
  }

  public final boolean start(long period, long initDelay) {
    if (period <= 0) {
      return false;
    }
    stop();
    this.period = period;
    nextTime = SystemClock.uptimeMillis();
    running = true;
    schedule(initDelay);
    return true;
  }

}
