/*
 * One native probe run per candidate that batches can share: task runs Verifier.tryOne with the
 * revision and calledOff flag, users counts holders, and until is the same larger-of-two tuned
 * deadline as in QuickBatch.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Verifier$SharedProbe {
  public final Candidate candidate;
  public final long revision;
  public final FutureTask task;
  public final long until;
  public final AtomicBoolean calledOff = new AtomicBoolean();
  public int users;
  public ScheduledFuture timeout;

  public Verifier$SharedProbe(Candidate candidate, long revision) {
    this.candidate = candidate;
    this.revision = revision;
    long now = SystemClock.uptimeMillis();
    until = now + Math.max(
        Control.tune("verifyQuickMs", 10000, 3000, 20000),
        Control.tune("verifySlowMs", 30000, 3000, 60000));
    task = new FutureTask(() -> Verifier.tryOne(
        candidate, null,
        calledOff, revision));
  }

  public final void cancel() {
    // The flag is set under evidenceLock before the task is interrupted, removed from the pool if
    // still queued, and its timer cancelled without interrupt.
    synchronized (Verifier.evidenceLock) {
      calledOff.set(true);
    }
    task.cancel(true);
    Verifier$NativeChecks.pool.remove(task);
    Future timer = timeout;
    if (timer != null) {
      timer.cancel(false);
    }
  }
}
