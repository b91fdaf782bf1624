package app.dalnevia.sports;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.ArrayList;
import android.os.SystemClock;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Verifier {

    /*
     * One shared fixed pool for verification work, sized by Qr.of(2, 4, 6), with threads from
     * App.quiet.
     */
    public static abstract class Checks {
      public static final ExecutorService pool =
          Executors.newFixedThreadPool(
              Qr.of(2, 4, 6),
              App.quiet("dalnevia-verify"));
    }

    /*
     * Predicate reporting expiry of aged items, each timestamp compared with now and window in the
     * same units.
     */
    /** Age checks against {@code now}; {@code kind} selects the element type and limit. */
    public static final class Expiry implements Predicate {
      public final int kind;
      public final long now;
      public final long window;

      public Expiry(int kind,
          long now,
          long window) {
        this.kind = kind;
        this.now = now;
        this.window = window;
      }

      @Override
      public final boolean test(Object obj) {
        switch (kind) {
          case 0: {
            // Results expire only past twice the window: with window 1000 and now 5000, a result at
            // 2900 is 2100 old and expires.
            return now - ((Verifier.Result) obj).at > window * 2;
          }
          case 1: {
            Official$Audits$Audit audit = (Official$Audits$Audit) obj;
            // Audits stamped later than now also expire, and an age exactly equal to window already
            // counts.
            return now < audit.at || now - audit.at >= window;
          }
          case 2: {
            return now - (Long) obj > window;
          }
          case 3: {
            return now - (Long) obj > window * 2;
          }
          case 4: {
            return now - ((long[]) obj)[1] > window * 2;
          }
          case 5: {
            return now - (Long) obj > window;
          }
          default: {
            return now - (Long) obj > window;
          }
        }
      }
    }

    /*
     * Unsynchronized holder for a started flag plus the seen and resolved sets.
     */
    public static final class Inputs {
      public boolean started;
      public final HashSet seen = new HashSet();
      public final HashSet resolved = new HashSet();
    }

    /*
     * Static executors and semaphores for probes: a bounded pool runs probe tasks, slots and images
     * are fair permit counts, and a one-thread clock runs timeouts and a repeating task.
     */
    public static abstract class NativeChecks {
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

    /*
     * Scores a map entry as minus the Double in values for its key, so ascending sorts put the largest
     * first; every key must be present.
     */
    public static final class NegatedValue implements ToDoubleFunction {
      public final HashMap values;

      public NegatedValue(HashMap values) {
        this.values = values;
      }

      @Override
      public final double applyAsDouble(
          Object obj) {
        return -((Double) values.get(((Map.Entry) obj).getKey()));
      }
    }

    /*
     * Separate fixed pool sized from Qr.of(1, 1, 2); Math.max keeps at least one thread, since a zero
     * size would throw.
     */
    public static abstract class PagesLane {
      public static final ExecutorService pool = Executors.newFixedThreadPool(
          Math.max(1, Qr.of(1, 1, 2)),
          App.quiet("dalnevia-verify-pages"));
    }

    /*
     * Mutable per-game plan: fast and pages candidate lists plus flags that QuickBatch sets when
     * probing stops or leaves it incomplete.
     */
    public static final class Plan {
      public boolean complete;
      public boolean stopped;
      public boolean continuing;
      public boolean answered;
      public final ArrayList fast = new ArrayList();
      public final ArrayList pages = new ArrayList();
      public final String id;

      /**
       * Compared with Verifier.gameRevision(id); a mismatch stops the batch.
       */
      public final long revision;
      public long t0;

      public Plan(long revision, long t0, String id) {
        this.id = id;
        this.revision = revision;
        this.t0 = t0;
      }
    }

    /*
     * Probes a plan's fast candidates through repeated poll calls: each poll checks stop and deadline,
     * harvests finished probes, then starts more, at most four at once. Probes are shared via
     * Verifier.probes and hold a user count, so close must release any left in active.
     */
    public static final class QuickBatch {
      public final Verifier.Plan plan;
      public final boolean urgent;
      public final ArrayList candidates;
      public final ArrayList active = new ArrayList();
      public final long began = SystemClock.uptimeMillis();
      public int next;
      public final long until;

      public QuickBatch(Verifier.Plan plan, boolean urgent) {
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
        for (Verifier.SharedProbe probe : (ArrayList<Verifier.SharedProbe>) active) {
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
          Verifier.SharedProbe running = (Verifier.SharedProbe) active.get(i);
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
          Verifier.SharedProbe running;
          synchronized (Verifier.probesLock) {
            long revision = Verifier.streamRevision(candidate);
            long now = SystemClock.uptimeMillis();
            HashMap probes = Verifier.probes;
            running = (Verifier.SharedProbe) probes.get(candidate.id());
            // Reuse a probe only at the same stream revision, not called off and before its deadline;
            // otherwise replace it.
            if (running == null || running.revision != revision
                || running.calledOff.get() || now >= running.until) {
              running = new Verifier.SharedProbe(candidate, revision);
              probes.put(candidate.id(), running);
              running.timeout = Verifier.NativeChecks.clock.schedule(
                  new Text$$ExternalSyntheticLambda0(2, running),
                  Math.max(1, running.until - now),
                  TimeUnit.MILLISECONDS);
              try {
                Verifier.NativeChecks.pool.execute(running.task);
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

    /*
     * Immutable pass or fail with its time; Expiry kind 0 ages it.
     */
    public static final class Result {
      public final boolean ok;
      public final long at;

      public Result(long at, boolean ok) {
        this.ok = ok;
        this.at = at;
      }
    }

    /*
     * One native probe run per candidate that batches can share: task runs Verifier.tryOne with the
     * revision and calledOff flag, users counts holders, and until is the same larger-of-two tuned
     * deadline as in QuickBatch.
     */
    public static final class SharedProbe {
      public final Candidate candidate;
      public final long revision;
      public final FutureTask task;
      public final long until;
      public final AtomicBoolean calledOff = new AtomicBoolean();
      public int users;
      public ScheduledFuture timeout;

      public SharedProbe(Candidate candidate, long revision) {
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
        Verifier.NativeChecks.pool.remove(task);
        Future timer = timeout;
        if (timer != null) {
          timer.cancel(false);
        }
      }
    }
}
