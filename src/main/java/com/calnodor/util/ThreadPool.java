package com.calnodor.util;

/**
 * A pool of threads. Classes may use this pool by invoking
 * <code>pool.invokeLater(Runnable)</code>.
 */
public final class ThreadPool extends Obj implements Runnable {

  /**
   * Minimum number of threads
   */
  int minThreads,

  /**
   * Maximum number of threads
   */
   maxThreads,
  /**
   * Number of current threads
   */
   threadCount,

  /**
   * Number of idle threads
   */
   idleCount,

  /**
   * FIFO queue for runnables
   */
   head, tail, queued;

  long ticket, retireBefore;
  Runnable[] queue = new Runnable[8];

  /**
   * Initializes the pool and starts the minimum number of threads.
   */
  public ThreadPool(int minThreads, int maxThreads) {
    this.minThreads = minThreads;
    this.maxThreads = maxThreads;
    while (threadCount < minThreads) {
      startThread();
    }
  }

  /**
   * Indicates that all threads started so far should terminate.
   * Idle threads terminate when woken; busy threads terminate
   * once their current runnable completes.
   */
  public synchronized void retireThreads() {
    // A thread takes its ticket when it starts running, so one started but not yet running gets a
    // later ticket and is not retired.
    retireBefore = ticket;
    notifyAll();
  }

  /**
   * Starts a new thread in the pool.
   */
   private void startThread() {
    new Thread(this).start();
    threadCount++;
  }

  /**
   * Invokes the runnable at some unspecified later time. The runnable is
   * added to the queue; if there are more queued runnables than idle
   * threads and the pool is not full, a new thread is started.
   */
  public synchronized void invokeLater(Runnable r) {
    // When the ring is full, entries are copied from head onward to keep FIFO order. With length 8
    // and head 5, slots 5-7 and 0-4 become 0-7, and tail becomes 8.
    if (queued == queue.length) {
      Runnable[] na = new Runnable[queue.length * 2];
      for (int i = 0; i < queued; i++) {
        na[i] = queue[(head + i) % queue.length];
      }
      queue = na;
      head = 0;
      tail = queued;
    }
    queue[tail++] = r;
    if (tail == queue.length) {
      tail = 0;
    }
    queued++;
    if (queued > idleCount && threadCount < maxThreads) {
      startThread();
    }
    notify();
  }

  public void run() {
    Runnable r;
    long timeout = 2500, idleStart = System.currentTimeMillis();
    long force;

    synchronized (this) {
      force = ++ticket;
    }
    for (;;) {
      idleStart = System.currentTimeMillis();
      synchronized (this) {
        // This is checked on every pass, so a busy thread leaves only after its runnable returns.
        if (force <= retireBefore) {
          threadCount--;
          return;
        }
        idleCount++;
        try {
          if (queued == 0) {
            wait(timeout);
          }
        } catch (Throwable t) {
        }
        idleCount--;
        if (queued == 0) {
          // a thread left idle for the whole timeout leaves the pool
          if (System.currentTimeMillis() - idleStart >= timeout) {
            threadCount--;
            return;
          }
          continue;
        }
        r = queue[head];
        queue[head++] = null;
        if (head == queue.length) {
          head = 0;
        }
        queued--;
      }
      try {
        // The runnable runs outside the lock so other threads can queue work. Throwables are
        // swallowed so this thread keeps serving.
        r.run();
      } catch (Throwable t) {
      }
    }
  }

  /** Ends the threads of the pool: idle ones at once, busy ones after their current task. */
  public void shutdown() {
    retireThreads();
  }
}
