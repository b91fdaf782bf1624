/*
 * Static executors and semaphores for probes: a bounded pool runs probe tasks, slots and images
 * are fair permit counts, and a one-thread clock runs timeouts and a repeating task.
 */
package app.dalnevia.sports;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Verifier$NativeChecks {
  public static final ThreadPoolExecutor pool;
  public static final Semaphore slots;
  public static final Semaphore images;
  public static final ScheduledThreadPoolExecutor clock;

  static {
    // Pool size follows the device tier; the bounded queue rejects work once full.
    int nativeCap = Qr.get() == 0 ? 4
        : Qr.get() == 1 ? 6
        : 8;
    // Core equals max, so the thread count stays fixed; once all threads are busy and 128 tasks
    // wait, execute throws RejectedExecutionException, which QuickBatch.poll catches.
    pool = new ThreadPoolExecutor(
        nativeCap,
        nativeCap,
        0,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue(128),
        App.quiet("dalnevia-verify-native"));
    slots = new Semaphore(nativeCap, true);
    images = new Semaphore(Qr.get() == 0 ? 1 : 2, true);
    clock = new ScheduledThreadPoolExecutor(
        1,
        App.quiet("dalnevia-verify-clock"));
    // Cancelled timeouts, such as those from SharedProbe.cancel, leave the clock queue at once
    // instead of waiting for their delay.
    clock.setRemoveOnCancelPolicy(true);
    clock.scheduleWithFixedDelay(new App$$ExternalSyntheticLambda5(22), 100, 100, TimeUnit.MILLISECONDS);
  }
}
