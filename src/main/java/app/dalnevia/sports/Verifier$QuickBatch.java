/*
 * Probes a plan's fast candidates through repeated poll calls: each poll checks stop and deadline,
 * harvests finished probes, then starts more, at most four at once. Probes are shared via
 * Verifier.probes and hold a user count, so close must release any left in active.
 */
package app.dalnevia.sports;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class Verifier$QuickBatch {
  public final Verifier$Plan plan;
  public final boolean urgent;
  public final ArrayList candidates;
  public final ArrayList active = new ArrayList();
  public final long began = SystemClock.uptimeMillis();
  public int next;
  public final long until;

  public Verifier$QuickBatch(Verifier$Plan plan, boolean urgent) {
    this.plan = plan;
    this.urgent = urgent;
    ArrayList streams = plan.fast;
    // At most eight candidates: with 12 fast streams only the first 8 are probed.
    int use = Math.min(8, streams.size());
    candidates = new ArrayList(streams.subList(0, use));
    // Candidates past the cap go unchecked, so the plan can't count as complete.
    if (use < streams.size()) {
      plan.complete = false;
    }
    // The deadline is the larger tuned value; if tune returned the defaults, 10000 and 30000, the
    // batch gets 30 seconds.
    until = began + Math.max(
        Control.tune("verifyQuickMs", 10000, 3000, 20000),
        Control.tune("verifySlowMs", 30000, 3000, 60000));
  }

  public final void close() {
    for (Verifier$SharedProbe probe : (ArrayList<Verifier$SharedProbe>) active) {
      Verifier.release(probe);
    }
    active.clear();
  }

  /** Returns 1 when a probe succeeded, 2 when finished or past the deadline, 3 while probes run, 4 when stopped. */
  public final int poll() {
    // Stops when verification is switched off, the game revision has moved on, or a non-urgent
    // batch has no host.
    if (!Control.flag("verify")
        || Verifier.gameRevision(plan.id) != plan.revision
        || !urgent && Verifier.host == null) {
      plan.stopped = true;
      return 4;
    }
    if (SystemClock.uptimeMillis() >= until) {
      plan.complete = false;
      Telemetry.count("verify.slow.deadline");
      return 2;
    }
    for (int i = active.size() - 1; i >= 0; i--) {
      Verifier$SharedProbe running = (Verifier$SharedProbe) active.get(i);
      if (!running.task.isDone()) {
        continue;
      }
      boolean good = false;
      // A called-off probe never counts as good; an exception from get, including cancellation,
      // counts as failure.
      if (!running.calledOff.get()) {
        Object result;
        try {
          result = running.task.get();
        } catch (Exception e) {
          result = Boolean.FALSE;
        }
        good = Boolean.TRUE.equals(result);
      }
      // A failed probe leaves the plan incomplete unless the candidate is known dead.
      if (!good && !Verifier.dead(running.candidate)) {
        plan.complete = false;
      }
      active.remove(i);
      Verifier.release(running);
      // Returns on the first success; still-running probes stay in active until a later poll or
      // close.
      if (good) {
        return 1;
      }
    }
    while (next < candidates.size() && active.size() < 4) {
      Candidate candidate = (Candidate) candidates.get(next++);
      Verifier$SharedProbe running;
      synchronized (Verifier.probesLock) {
        long revision = Verifier.streamRevision(candidate);
        long now = SystemClock.uptimeMillis();
        HashMap probes = Verifier.probes;
        running = (Verifier$SharedProbe) probes.get(candidate.id());
        // Reuse a probe only at the same stream revision, not called off and before its deadline;
        // otherwise replace it.
        if (running == null || running.revision != revision
            || running.calledOff.get() || now >= running.until) {
          running = new Verifier$SharedProbe(candidate, revision);
          probes.put(candidate.id(), running);
          running.timeout = Verifier$NativeChecks.clock.schedule(
              new Text$$ExternalSyntheticLambda0(2, running),
              Math.max(1, running.until - now),
              TimeUnit.MILLISECONDS);
          try {
            Verifier$NativeChecks.pool.execute(running.task);
          } catch (RejectedExecutionException full) {
            // With the queue full, the probe is cancelled yet still held, so the next poll finds
            // it done and called off and counts a failure.
            running.cancel();
            Telemetry.count("verify.queue_full");
          }
        } else {
          Telemetry.count("verify.shared");
        }
        running.users++;
      }
      active.add(running);
    }
    return !active.isEmpty() ? 3 : 2;
  }
}
