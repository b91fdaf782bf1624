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
import android.view.ViewGroup;
import java.io.File;
import java.io.InterruptedIOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks ahead, in the background, which of a game's streams answer: the ready badges ("ok", "no")
 * and the ranking bonus of streams known to work or to be dead. Evidence also comes from the
 * player (a first frame marks a stream working). Native checks resolve and probe a stream over
 * HTTP; streams that need a page are checked on a hidden page, one lane of its own.
 */
public final class Verifier {

    /** The last verdict per game id. */
    public static final ConcurrentHashMap<String, Result> games = new ConcurrentHashMap<>();
    /** Candidate id to the wall-clock time it was last seen to work, or to fail. */
    public static final ConcurrentHashMap<String, Long> working = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Long> dead = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Long> playerFailures = new ConcurrentHashMap<>();
    /** Game id to the wall-clock time before which it is not checked again. */
    public static final ConcurrentHashMap<String, Long> deferred = new ConcurrentHashMap<>();
    /** Game id to the uptime it was queued at. */
    public static final ConcurrentHashMap<String, Long> queuedAt = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, Inputs> inputs = new ConcurrentHashMap<>();
    /** Game id to {evidence serial, uptime} of its last evidence. */
    public static final ConcurrentHashMap<String, long[]> gameRevision = new ConcurrentHashMap<>();
    /** Candidate id to the evidence serial of its last evidence. */
    public static final ConcurrentHashMap<String, Long> streamRevision = new ConcurrentHashMap<>();
    public static final Object evidenceLock = new Object();
    public static final Object probesLock = new Object();
    /** Raised under evidenceLock for each piece of evidence. */
    public static long evidenceSerial;
    /** Evidence changed since the last save. */
    public static volatile boolean unsaved;
    /** Games queued or being checked. */
    public static final Set<String> queued = ConcurrentHashMap.newKeySet();
    /** Games waiting for a check, best turn first; its own monitor guards it. */
    public static final ArrayList<String> waiting = new ArrayList<>();
    /** Running native probes by candidate id, shared by batches; guarded by probesLock. */
    public static final HashMap<String, SharedProbe> probes = new HashMap<>();
    /** Plans waiting for the pages lane; its own monitor guards it. */
    public static final ArrayList<Plan> paged = new ArrayList<>();
    /** The main screen's hidden-page window while it shows, else null. */
    public static volatile ViewGroup host;
    /** Told the id of a game whose state may have changed (read it with state). */
    public static volatile Consumer<String> listener;
    /** Uptime the main screen opened at, and of its last key press. */
    public static volatile long openedAt, lastKey;
    /** A game was found ready since the main screen opened. */
    public static volatile boolean firstOk;

    static {
        load();
    }

    /** "ok" or "no" while a verdict is fresh, "checking" while queued, else "unknown". */
    public static String state(String gameId) {
        Result result = gameId == null ? null : games.get(gameId);
        if (result != null && System.currentTimeMillis() - result.at < okFor()) return result.ok ? "ok" : "no";
        return gameId != null && queued.contains(gameId) ? "checking" : "unknown";
    }

    public static boolean works(Candidate candidate) {
        Long at = working.get(candidate.id());
        return at != null && System.currentTimeMillis() - at < okFor();
    }

    public static boolean dead(Candidate candidate) {
        Long at = dead.get(candidate.id());
        return at != null && System.currentTimeMillis() - at < deadFor();
    }

    /** How long an "ok" (and a stream seen working) holds: ten minutes. */
    public static long okFor() {
        return 600000L;
    }

    public static long deadFor() {
        return Control.tune("verifyDeadMs", 360000L, 60000L, 3600000L);
    }

    /** Notes a game's listed streams; streams new since its last check make it due again. */
    public static void observe(Catalog.Entry entry) {
        Inputs in = inputs.computeIfAbsent(entry.game.id, id -> new Inputs());
        boolean grew = false;
        synchronized (in) {
            for (Candidate candidate : entry.streams) {
                if (in.seen.add(candidate.id()) && in.started) grew = true;
            }
        }
        if (grew) deferred.remove(entry.game.id);
    }

    /** Not held back, and without a verdict young enough: an "ok" is renewed at half its life. */
    public static boolean due(String gameId) {
        long now = System.currentTimeMillis();
        Long until = deferred.get(gameId);
        if (until != null && until > now) return false;
        Result result = games.get(gameId);
        return result == null || !result.ok || now - result.at >= okFor() / 2;
    }

    public static void tell(String gameId) {
        Consumer<String> told = listener;
        if (told != null) told.accept(gameId);
    }

    /** Orders the waiting games by turn. */
    public static void inTurn() {
        synchronized (waiting) {
            waiting.sort(Comparator.comparingInt(new RedZone$$ExternalSyntheticLambda0(20)));
        }
    }

    /**
     * Live favourites first, then live games, favourites, the rest; games that already have a
     * verdict wait behind those that have none.
     */
    public static int turn(String gameId) {
        Catalog.Entry entry = Catalog.find(gameId);
        int turn = entry == null ? 4
                : entry.game.live() ? (Catalog.favorite(entry.game) ? 0 : 1)
                : Catalog.favorite(entry.game) ? 2 : 3;
        return games.containsKey(gameId) ? turn + 5 : turn;
    }

    public static void host(ViewGroup pages) {
        host = pages;
    }

    /** Wakes the batches waiting on their probes (the clock calls it every 100 ms). */
    public static void tick() {
        synchronized (probesLock) {
            probesLock.notifyAll();
        }
    }

    public static long gameRevision(String gameId) {
        long[] revision = gameRevision.get(gameId);
        return revision == null ? 0 : revision[0];
    }

    public static long streamRevision(Candidate candidate) {
        Long revision = streamRevision.get(candidate.id());
        return revision == null ? 0 : revision;
    }

    /** Drops one holder of a shared probe; the last one stops it. */
    public static void release(SharedProbe probe) {
        synchronized (probesLock) {
            if (--probe.users > 0) return;
            if (probes.get(probe.candidate.id()) == probe) probes.remove(probe.candidate.id());
        }
        probe.cancel();
    }

    /** Checks the next waiting game. Runs on Checks.pool. */
    public static void checkNext() {
        String id;
        synchronized (waiting) {
            if (waiting.isEmpty()) return;
            id = waiting.remove(0);
        }
        boolean handed = false;
        try {
            handed = check(id);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Telemetry.count("verify.error");
        } finally {
            if (!handed) done(id);
        }
    }

    /** Plans a game's check and runs its native part; true when the pages lane goes on with it. */
    public static boolean check(String id) throws InterruptedException {
        // A key pressed a moment ago: let the screen settle first, at most a few seconds.
        for (int i = 0; i < 30 && lastKey != 0 && SystemClock.uptimeMillis() - lastKey < 1500; i++) Thread.sleep(100);
        Plan plan = new Plan(gameRevision(id), SystemClock.uptimeMillis(), id);
        plan.complete = true;
        Inputs in = inputs.computeIfAbsent(id, key -> new Inputs());
        synchronized (in) {
            in.started = true;
        }
        ArrayList<Candidate> streams = Catalog.streams(id, false);
        if (streams.isEmpty()) return false;
        // Distinct providers first, each in the listing's order.
        HashMap<Candidate, Double> order = new HashMap<>();
        HashMap<String, Integer> perProvider = new HashMap<>();
        for (int i = 0; i < streams.size(); i++) {
            Candidate candidate = streams.get(i);
            int before = perProvider.merge(candidate.provider, 1, Integer::sum) - 1;
            order.put(candidate, -(before * 1000.0 + i));
        }
        ArrayList<Map.Entry<Candidate, Double>> ranked = new ArrayList<>(order.entrySet());
        ranked.sort(Comparator.comparingDouble(new NegatedValue(order)));
        for (Map.Entry<Candidate, Double> entry : ranked) {
            Candidate candidate = entry.getKey();
            synchronized (in) {
                in.seen.add(candidate.id());
            }
            if (works(candidate)) {
                finish(plan, Boolean.TRUE);
                return false;
            }
            if (dead(candidate)) continue;
            (Resolver.needsPage(candidate) ? plan.pages : plan.fast).add(candidate);
        }
        if (!plan.fast.isEmpty()) {
            QuickBatch batch = new QuickBatch(plan, urgent(id));
            int got;
            try {
                while ((got = batch.poll()) == 3) {
                    synchronized (probesLock) {
                        probesLock.wait(250);
                    }
                }
            } finally {
                batch.close();
            }
            if (got == 1) {
                finish(plan, Boolean.TRUE);
                return false;
            }
            if (got == 4) return false;
        }
        if (!plan.pages.isEmpty() && (host != null || urgent(id))) {
            synchronized (paged) {
                paged.add(plan);
            }
            try {
                PagesLane.pool.execute(Verifier::checkPages);
                return true;
            } catch (RejectedExecutionException full) {
                synchronized (paged) {
                    paged.remove(plan);
                }
            }
        }
        if (!plan.pages.isEmpty()) plan.complete = false;
        finish(plan, plan.complete ? Boolean.FALSE : null);
        return false;
    }

    /** Checks the waiting plan with the best turn on hidden pages. Runs on PagesLane.pool. */
    public static void checkPages() {
        Plan plan;
        synchronized (paged) {
            if (paged.isEmpty()) return;
            paged.sort(Comparator.comparingInt(new RedZone$$ExternalSyntheticLambda0(21)));
            plan = paged.remove(0);
        }
        try {
            int cap = Qr.of(2, 3, 4);
            for (int i = 0; i < plan.pages.size(); i++) {
                if (!Control.flag("verify") || gameRevision(plan.id) != plan.revision) return;
                ViewGroup gate = host;
                if (gate == null && !urgent(plan.id) || i >= cap) {
                    plan.complete = false;
                    break;
                }
                Candidate candidate = (Candidate) plan.pages.get(i);
                if (works(candidate)) {
                    finish(plan, Boolean.TRUE);
                    return;
                }
                if (dead(candidate)) continue;
                boolean good = false;
                try {
                    good = Boolean.TRUE.equals(tryOne(candidate, gate, new AtomicBoolean(), streamRevision(candidate)));
                } catch (Exception e) {
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                }
                if (good) {
                    finish(plan, Boolean.TRUE);
                    return;
                }
                if (!dead(candidate)) plan.complete = false;
            }
            finish(plan, plan.complete ? Boolean.FALSE : null);
        } finally {
            done(plan.id);
        }
    }

    /** A live favourite without a verdict is checked even while the main screen is away. */
    public static boolean urgent(String gameId) {
        return turn(gameId) == 0;
    }

    /**
     * Resolves and probes one candidate, and records whether it works unless the check was called
     * off or newer evidence came meanwhile. A stop, or no hidden page free, is no evidence.
     */
    public static Boolean tryOne(Candidate candidate, ViewGroup gate, AtomicBoolean calledOff, long revision) throws Exception {
        boolean ok;
        Boolean background = Sniffer.BACKGROUND.get();
        NativeChecks.slots.acquire();
        Sniffer.background(true);
        HlsProbe.imageGate.set(NativeChecks.images);
        try {
            Resolver.Playable playable = Resolver.resolve(candidate, gate, true);
            Resolver.probe(playable, true);
            Resolver.requirePlayable(playable);
            ok = true;
        } catch (Exception e) {
            if (e instanceof InterruptedException || e instanceof InterruptedIOException
                    || e instanceof Sniffer.Interrupted || e instanceof Sniffer.Busy
                    || calledOff.get() || Thread.currentThread().isInterrupted()) {
                return Boolean.FALSE;
            }
            ok = false;
        } finally {
            HlsProbe.imageGate.remove();
            Sniffer.background(Boolean.TRUE.equals(background));
            NativeChecks.slots.release();
        }
        String id = candidate.id();
        synchronized (evidenceLock) {
            if (calledOff.get()) return Boolean.FALSE;
            if (streamRevision(candidate) != revision) return ok;
            long now = System.currentTimeMillis();
            streamRevision.put(id, evidenceSerial = 1 + evidenceSerial);
            if (ok) {
                working.put(id, now);
                dead.remove(id);
            } else {
                dead.put(id, now);
                working.remove(id);
            }
            unsaved = true;
        }
        return ok;
    }

    /** Records a game's verdict (null: none, try again soon) unless newer evidence came meanwhile. */
    public static void finish(Plan plan, Boolean ok) {
        long now = System.currentTimeMillis();
        synchronized (evidenceLock) {
            if (gameRevision(plan.id) != plan.revision) return;
            if (ok == null) {
                deferred.put(plan.id, now + 60000L);
                return;
            }
            games.put(plan.id, new Result(now, ok));
            gameRevision.put(plan.id, new long[]{evidenceSerial = 1 + evidenceSerial, SystemClock.uptimeMillis()});
            if (ok) deferred.remove(plan.id);
            else deferred.put(plan.id, now + 120000L);
            unsaved = true;
        }
        Telemetry.time(SystemClock.uptimeMillis() - plan.t0, ok ? "verify.ok" : "verify.no");
        if (ok && !firstOk) {
            firstOk = true;
            Telemetry.time(SystemClock.uptimeMillis() - openedAt, "verify.firstOk");
        }
    }

    /** A game's check is over: it leaves the queue and its state is told. */
    public static void done(String gameId) {
        queued.remove(gameId);
        queuedAt.remove(gameId);
        tell(gameId);
    }

    /** Saves the evidence when it changed. */
    public static void release() {
        if (!unsaved || App.context == null) return;
        unsaved = false;
        sweep();
        JSONObject out = new JSONObject();
        JSONObject verdicts = new JSONObject();
        for (Map.Entry<String, Result> entry : games.entrySet()) {
            Qr.put(verdicts, entry.getKey(), new JSONArray().put(entry.getValue().at).put(entry.getValue().ok));
        }
        Qr.put(out, "games", verdicts);
        Qr.put(out, "working", new JSONObject(working));
        Qr.put(out, "dead", new JSONObject(dead));
        Qr.put(out, "playerFailures", new JSONObject(playerFailures));
        if (!Chip.write(file(), out.toString())) unsaved = true;
    }

    /** Reads the saved evidence that is still fresh. */
    public static void load() {
        if (App.context == null) return;
        try {
            JSONObject saved = new JSONObject(Chip.read(file()));
            JSONObject verdicts = saved.optJSONObject("games");
            for (Iterator<String> keys = verdicts == null ? null : verdicts.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                JSONArray verdict = verdicts.optJSONArray(key);
                if (verdict != null) games.putIfAbsent(key, new Result(verdict.optLong(0), verdict.optBoolean(1)));
            }
            loadTimes(saved.optJSONObject("working"), working);
            loadTimes(saved.optJSONObject("dead"), dead);
            loadTimes(saved.optJSONObject("playerFailures"), playerFailures);
        } catch (Exception e) {
            // Nothing saved, or unreadable: start without evidence.
        }
        sweep();
    }

    public static void loadTimes(JSONObject saved, ConcurrentHashMap<String, Long> into) {
        for (Iterator<String> keys = saved == null ? null : saved.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            long at = saved.optLong(key);
            if (at > 0) into.putIfAbsent(key, at);
        }
    }

    /** Drops aged evidence. */
    public static void sweep() {
        long now = System.currentTimeMillis();
        games.values().removeIf(new Expiry(0, now, okFor()));
        working.values().removeIf(new Expiry(2, now, okFor()));
        dead.values().removeIf(new Expiry(5, now, deadFor()));
        playerFailures.values().removeIf(new Expiry(6, now, deadFor()));
        synchronized (evidenceLock) {
            gameRevision.values().removeIf(new Expiry(4, SystemClock.uptimeMillis(), okFor()));
        }
    }

    public static File file() {
        return new File(App.context.getNoBackupFilesDir(), "verifier.json");
    }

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
            Official.Audits.Audit audit = (Official.Audits.Audit) obj;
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
