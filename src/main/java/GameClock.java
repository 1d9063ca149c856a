/**
 * A clock counting milliseconds. new GameClock(null) is the master clock, which follows the
 * system time while it runs; new GameClock(parent) is a child, whose time moves on at each tick()
 * by as much as its parent's time moved since. So a child's time runs only while both it and its
 * parent run, and it stays the same through one game tick. A new clock stands at 0, stopped.
 */
class GameClock {
  private final GameClock parent;
  private boolean running;
  // the time run, up to the last sample
  private int total;
  // the source at the last sample: the system time for the master, the parent's total for a child
  private int mark;
  // the total at the last reset or stop, from which getTime counts
  private int origin;
  private int lastId;

  GameClock(GameClock parent) {
    this.parent = parent;
  }

  static long currentTime() {
    return System.currentTimeMillis();
  }

  private int source() {
    // The cast wraps the system time to int, but the difference taken in tick still comes out
    // right while samples are less than about 24 days apart.
    return parent == null ? (int) currentTime() : parent.total();
  }

  // The master samples on every reading; a child only at tick.
  private synchronized int total() {
    if (parent == null) {
      tick();
    }
    return total;
  }

  synchronized int getTime() {
    return total() - origin;
  }

  int now() {
    return getTime();
  }

  int elapsed() {
    return getTime();
  }

  synchronized void start() {
    if (!running) {
      // The mark is taken anew, so time spent stopped is not counted.
      mark = source();
      running = true;
    }
  }

  synchronized void tick() {
    if (running) {
      int time = source();
      total += time - mark;
      mark = time;
    }
  }

  synchronized void pause() {
    tick();
    running = false;
  }

  // Stops the clock and sets it back to 0.
  synchronized void stop() {
    pause();
    // origin takes the total, so getTime reads 0 until the clock runs again.
    origin = total;
  }

  // Sets the time back to 0 and leaves the clock running or not.
  synchronized void reset() {
    origin = total();
  }

  // A new id on every call, such as one for each link session.
  synchronized int next() {
    return ++lastId;
  }
}
